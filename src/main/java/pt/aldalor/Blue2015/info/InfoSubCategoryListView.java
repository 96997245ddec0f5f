/*
 * Shows one info entry: a title bar, an image, a subtitle, a description, a share button and, for
 * some themes, a store button. onCreate reads the entry from the intent extras and chooses one of
 * three paths. If the extras carry a real imageLink and the local database has the row, the stored
 * row replaces the text fields. If not, and the device is online, a back-office request fetches
 * the entry, getItemInfo decodes it and saves its images to app files, and the database is
 * updated. Offline, the extras are used as received. Every path ends in navigationBar then
 * setLayout, which dismisses the wait dialog opened in onCreate.
 */
package pt.aldalor.Blue2015.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.news.ImageZoomDetailActivity;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

public class InfoSubCategoryListView extends Activity{

	private String title;
	private String description;
	private String url;
	/**
	 * Either a file name under getFilesDir() or absent; the text "null" counts as absent, as it
	 * does for description and url.
	 */
	private String imageLink;
	private String thumbnail;
	private String subcategory;
	private String theme;
	private String id;
	private String subtitle;
	
	private ProgressDialog progress;
	private BackOfficeRequest BO;
	private SharedPreferences preferences;
	/**
	 * Image last decoded for sharing; it is recycled before each new decode.
	 */
	private Bitmap bitmap;
	private ImageLoader imageLoader;
	private BDHelper db=null;
	protected DisplayImageOptions options;
	/**
	 * Set in onDestroy so that back-office callbacks arriving late leave the screen alone.
	 */
	private boolean destroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_subcategory_list_view);
		// The same preferences also hold the COUNT_INFO counter that getItemInfo uses to name
		// image files.
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		imageLoader =ImageLoader.getInstance();
		// The loader is a process-wide singleton that onDestroy tears down, so each screen checks
		// it and initialises it again if needed.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(InfoSubCategoryListView.this));
		}
		// RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory; the stub shows
		// while loading, ic_empty for an empty URI and the launcher icon on failure.
		this.options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_launcher)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		progress = new ProgressDialog(InfoSubCategoryListView.this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();

		progress.setContentView(R.layout.wait);
		// The extras must be present and carry theme, which navigationBar and setLayout
		// dereference unchecked.
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		title = bundle.getString("title");
		subtitle = bundle.getString("subtitle");
		description = bundle.getString("description");
		url = bundle.getString("url");
		imageLink = bundle.getString("imageLink");
		thumbnail = bundle.getString("thumbnail");
		subcategory = bundle.getString("subcategoria");
		theme = bundle.getString("theme");
		
		if(db==null){
			db = new BDHelper(InfoSubCategoryListView.this);
		}
		// The database path needs both a usable imageLink in the extras and searchInfoRow(id)
		// returning true; an entry opened without an image link is fetched again when online.
		if(imageLink!=null && !imageLink.equals("null")&& db.searchInfoRow(id)){
			Log.w("InfoListView","Esta new ja tinha sido aberta e estava na base de dados da app . New Title "+title);
			if(db==null){
				db = new BDHelper(InfoSubCategoryListView.this);
			}
			// Stored values overwrite title, description, url and imageLink, while subtitle,
			// thumbnail and theme stay as the extras gave them.
			final ItemInfo item = db.getInfoById(id);
			db.closeDB();

			title=item.getTitle();
			description=item.getDescription();
			url = item.getUrl();
			imageLink = item.getImageLink();
			Log.w("InfoListView","imageLink sacado "+imageLink);

			
			navigationBar();
			setLayout();
		}else{
			Log.w("InfoListView","Esta Info nunca tinha sido aberta e nao estava na base de dados da app . Info imageLink: "+imageLink);
			if(isOnline()){
				db.closeDB();
				getMyInfoImage();
			}else{
				navigationBar();
				setLayout();
			}
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		// removeOnGlobalLayoutListener needs API 16, hence the JELLY_BEAN gate; older devices get
		// no auto-scroll.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
			final View v = InfoSubCategoryListView.this.findViewById(android.R.id.content);
			ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						// Removed at once so the scroll runs only on the first layout pass after
						// this onResume.
						v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						Handler handler =new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								int viewWidth = v.getWidth();
								int viewHeight = v.getHeight();
								ScrollView scroll = (ScrollView)InfoSubCategoryListView.this.findViewById(R.id.scroll_view_list);
								// Scrolls down a tenth of the content height; for example, 1800 px
								// of content gives a 180 px scroll, run 700 ms after layout.
								scroll.smoothScrollTo(0, viewHeight/10);
								Log.w("InfoSubCategoryListView", "Scroll new. v height : "+viewHeight);
								Log.w("InfoSubCategoryListView", "Scroll new. v width  : "+viewWidth);
							}
						}, 700);
					}
				});
			}
		}
	}
	
	private void getMyInfoImage(){

		// The request runs in two steps: getToken first, then onTokenResponse asks for the entry
		// by id. The answer comes back through getUserByEmail and failures through getError, and
		// the other callbacks do nothing here.
		BO = new BackOfficeRequest(InfoSubCategoryListView.this) {
			
			@Override
			protected void onTokenResponse() {
				// Uses the activity's id field, the one taken from the extras.
				InfoSubCategoryListView.this.BO.getEventInfoById(InfoSubCategoryListView.this.id);
			}
			
			@Override
			protected void getUserOrError(String id) {}
			
			@Override
			protected void getUserByEmail(JSONObject response) {
				ItemInfo item;
				// If parsing throws, the fields keep their extras values and the layout below is
				// still built from them.
				try {
					item = getItemInfo(response);
					Log.w("InfoSubCategoryListView", "item.getImageLink() "+item.getImageLink());
					title=item.getTitle();
					description=item.getDescription();
					url = item.getUrl();
					imageLink = item.getImageLink();
					if(db==null){
						db = new BDHelper(InfoSubCategoryListView.this);
					}
					// Storing the parsed row lets a later opening with an imageLink take the
					// database path in onCreate.
					db.setUpdateInfoRow(item);
					db.closeDB();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The entry is stored, but a screen destroyed meanwhile builds nothing more.
				if (destroyed) {
					return;
				}
				navigationBar();
				setLayout();
			}
			
			@Override
			protected void getPublicUsers(JSONArray response) {
				
			}
			
			@Override
			protected void getMyNews(JSONArray response) {
				
			}
			
			@Override
			protected void getMyFriends(JSONArray response) {
				
			}
			
			@Override
			protected void getANew(ItemNew item) {
				
			}
			
			@Override
			protected void getError() {
				// The layout is built behind the error dialog, and its OK button builds it again;
				// a screen destroyed meanwhile shows neither.
				if (destroyed) {
					return;
				}
				if (progress != null) {
					progress.dismiss();
				}
				showErrorDialog();
				navigationBar();
				setLayout();
			}
		};
		BO.getToken();

	}
	
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online, and having no active network gives
		// false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// A wait dialog still showing, while the entry is being fetched, goes with the screen; the
		// answer then finds the screen destroyed.
		progress.dismiss();
		destroyed = true;

		// Clearing and destroying the shared singleton affects every screen using
		// ImageLoader.getInstance(), which is why onCreate and setLayout check isInited.
		if(imageLoader.isInited()){
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
			System.gc();
		}
	}
	
	private void navigationBar(){
		TextView titleBar = (TextView)findViewById(R.id.agenda_titlenavbar);
			
		// Three themes, matched against string resources, get fixed labels; any other theme is
		// shown upper-cased in the default locale.
		if(theme.equals(getString(R.string.info_musicas))){
			titleBar.setText("Músicas".toUpperCase());
		}else if(theme.equals(getString(R.string.info_musicos))){
			titleBar.setText("Músicos".toUpperCase());
		}else if(theme.equals(getString(R.string.info_videos))){
			titleBar.setText("Vídeos".toUpperCase());
		}else{
			titleBar.setText(theme.toUpperCase());
		}
	
				
		TextView titleNav= (TextView)findViewById(R.id.titlenavigationBar);
		titleNav.setText(title);
	}
	
	private void showErrorDialog(){
		final Dialog errorLayout = new Dialog(this);    
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);	
		// Back can close the dialog without running the OK handler, so the layout built in
		// getError stays as it is.
		errorLayout.setCancelable(true);
		Button okButton = (Button)errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (progress != null) {
					progress.dismiss();
				}

				errorLayout.dismiss();
				navigationBar();
				setLayout();
			}
		});
		errorLayout.show();	
	}
	
	private void setLayout(){
		/**
		 * Imagem
		 */
		Log.w("InfoSubCategoryListView", "title - "+title);
		Log.w("InfoSubCategoryListView", "subtitle - "+subtitle);
		Log.w("InfoSubCategoryListView", "description - "+description);
		Log.w("InfoSubCategoryListView", "url - "+url);
		Log.w("InfoSubCategoryListView", "imageLink - "+imageLink);
		Log.w("InfoSubCategoryListView", "theme - "+theme);
		Log.w("InfoSubCategoryListView", "thumbnail - "+thumbnail);
		
		final ImageButton imageButton = (ImageButton)findViewById(R.id.newsview_image);
		boolean listenerNewsDetail= true;
		// With no real image link the thumbnail is shown instead, and a tap opens the url rather
		// than the zoom screen.
		if(imageLink==null){
			imageLink=thumbnail;
			listenerNewsDetail=false;
		}else if(imageLink.equals("null")){
			imageLink=thumbnail;
			listenerNewsDetail=false;
		}
		
		// A file is displayed only if it exists in the app files directory; a missing file leaves
		// the button as the layout defines it.
		if(imageLink!=null){
			final File file = new File(getFilesDir(),imageLink);
			if(file.exists()){
				Log.w("InfoSubCategoryListView", "imageLink IF - "+imageLink);
				if (!imageLoader.isInited()) {
					imageLoader.init(ImageLoaderConfiguration.createDefault(InfoSubCategoryListView.this));
				}
				imageLoader.displayImage("file://" + file.getPath(), imageButton,options, new SimpleImageLoadingListener() {
					@SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						int screenWidth;
						int screenHeight;

						Point size = new Point();
						WindowManager windowManager = InfoSubCategoryListView.this.getWindowManager();

						if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
							windowManager.getDefaultDisplay().getSize(size);

							screenWidth = size.x;
							screenHeight = size.y;
							Log.w("NewsView", "Cenas do ImageLoader. Width Screen sdk>=13 : "+screenWidth);
							Log.w("NewsView", "Cenas do ImageLoader. height Screen sdk>=13: "+screenHeight);
						}else{
							Display d = windowManager.getDefaultDisplay();
							screenWidth = d.getWidth();
							screenHeight = d.getHeight();
							Log.w("ListView", "Cenas do ImageLoader. Width Screen : "+screenWidth);
							Log.w("ListView", "Cenas do ImageLoader. height Screen: "+screenHeight);
						}
						int width = loadedImage.getWidth();
						int height = loadedImage.getHeight();

						Log.w("NewsView", "Cenas do ImageLoader. Width Image : "+width);
						Log.w("NewsView", "Cenas do ImageLoader. height Image: "+height);

						// The height check comes first, so an image both too tall and too wide is
						// fitted to half the screen height. For example, an 800x2400 image on a
						// 1080x1920 screen gives newWidth = 800*960/2400 = 320, a 320x960 view. A
						// 1600x900 image on the same screen gives newHeight = 900*1080/1600 = 607
						// after integer division.
						if(height>screenHeight){
							int newWidth = (width*screenHeight/2) / height;

							LayoutParams llp = new LinearLayout.LayoutParams(newWidth,screenHeight/2);
							view.setLayoutParams(llp);
						}else if(width>screenWidth){
							int newHeight = (height*screenWidth) / width;
							LayoutParams llp = new LinearLayout.LayoutParams(screenWidth,newHeight);
							view.setLayoutParams(llp);
						}
					}
				});
			}
		}else{
			Log.w("InfoSubCategoryListView", "imageLink ELSE - "+imageLink);
			String uri = "drawable://" + R.drawable.ic_empty;
			imageLoader.displayImage(uri, imageButton,options);
		}

		

		if(listenerNewsDetail){
			imageButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.w("NewsView", "OnclickListener imageTv");
					try{
						Intent intent = new Intent(InfoSubCategoryListView.this, ImageZoomDetailActivity.class);
						Bundle bundle = new Bundle();
						// Passes the bare file name, not a full path.
						bundle.putString("fileLink", imageLink);
						bundle.putString("titleBar", title);
						intent.putExtras(bundle);
						startActivity(intent);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}else{
			imageButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Any failure to start a viewer, such as no app handling the URI, is caught
					// and only printed.
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setData(Uri.parse(url)); 
						startActivity(intent); 
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Subtitle
		 */
		final TextView subtitleTV = (TextView)findViewById(R.id.newsview_subtitle);
		// Only a Java null hides the subtitle; unlike the description, the text "null" is shown as
		// is.
		if(subtitle!=null){
			subtitleTV.setText(subtitle);
		}else{
			subtitleTV.setVisibility(View.GONE);
		}
		
		
		/**
		 * Corpo da New
		 */
		if(description!=null && !description.equals("null")){
			final TextView descriptionTV = (TextView)findViewById(R.id.newsview_description);
			descriptionTV.setText(description);
		}else{
			final TextView descriptionTV = (TextView)findViewById(R.id.newsview_description);
			descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
		}

		Button share = (Button)findViewById(R.id.share_button);
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - "+title);
				// Each setType replaces the previous one: the text alone goes as "text/plain", and
				// "image/jpeg" is set only when an image is attached below.
				intent.setType("message/rfc822");
				intent.setType("text/plain");
				String mensagem="";

				if(description!=null && !description.equals("null")){
					mensagem = mensagem+description;
				}
				if(url!=null && !url.equals("null")){
					mensagem = mensagem+"\n\n"+url;
				}

				intent.putExtra(Intent.EXTRA_TEXT, mensagem );
				if(imageLink!=null){
					File file = new File(getFilesDir(),imageLink);
					if(file.exists()){
						if(bitmap!=null){
							bitmap.recycle();
						}
						bitmap = BitmapFactory.decodeFile(file.getPath());
						// Each tap writes another copy of the image into the shared media store
						// under the name "title".
						String bitmapPath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null);
						// insertImage gives null when the media store refuses the image; the text
						// is then shared alone.
						if (bitmapPath != null) {
							Uri screenshotUri = Uri.parse(bitmapPath);
							intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
							intent.setType("image/jpeg");
						}
					}
				}	
				startActivity(Intent.createChooser(intent, getString(R.string.info_share_chooser)));
			}
		});
		share.setVisibility(View.VISIBLE);
		// The store button appears only for the five listed themes and a non-empty url; otherwise
		// it keeps its layout visibility.
		if((theme.equals(getString(R.string.info_musicos)) || theme.equals(getString(R.string.info_galeria)) || 
				theme.equals(getString(R.string.info_musicas)) || theme.equals(getString(R.string.info_podcasts)) ||
				theme.equals(getString(R.string.info_videos)))&&( url!=null && !url.equals("null") && !url.equals(""))){
			Button store = (Button)findViewById(R.id.storeButton);
			store.setVisibility(View.VISIBLE);
			store.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setData(Uri.parse(url)); 
						startActivity(intent); 
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		// Each build ends by dismissing the wait dialog, whichever path in onCreate led here.
		progress.dismiss();
	}
	
	/**
	 * getString throws JSONException when any key is missing, so one absent field aborts the whole
	 * item. Empty or "null" values leave the id, description, url and subcategory unset.
	 */
	private ItemInfo getItemInfo(JSONObject item) throws JSONException{
		int countInfo = preferences.getInt("COUNT_INFO", 0);
		ItemInfo newItem = new ItemInfo();
		String id = item.getString("ROW_ID");
		if(!id.equals("") && !id.equals("null")){
			newItem.setId(id);
		}
		newItem.setTitle(item.getString("TITLE"));
		
		String desc = item.getString("TEXT_DESCRIPTION");
		if(!desc.equals("") && !desc.equals("null")){
			newItem.setDescription(desc);
		}
		String url = item.getString("URL");
		if(!url.equals("") && !url.equals("null")){
			newItem.setUrl(url);
		}
		newItem.setTheme(item.getString("THEME"));
		String image = item.getString("IMAGES");
		String subcategory = item.getString("SUBCATEGORY");
		if(!subcategory.equals("") && !subcategory.equals("null")){
			newItem.setSubcategory(subcategory);
		}
		if(image!=null&& !image.equals("") &&!image.equals("null")){
			byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
			// The counter makes file names distinct: with COUNT_INFO at 4 the file is info4.jpg
			// and the stored counter becomes 5.
			String imgLink="info"+countInfo+".jpg";
			countInfo++;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("COUNT_INFO", countInfo);
			Log.w("BackOfficeRequest", "getInfo getInfoUpdateListener countInfo: "+preferences.getInt("COUNT_INFO", 0));
			editor.commit();
			saveImageBytesOnSDCard(imageBytes,imgLink);
			newItem.setImageLink(imgLink);
		}
		String imageMini = item.getString("IMAGES_MINI");
		if(imageMini!=null&& !imageMini.equals("") &&!imageMini.equals("null")){
			byte[] imageBytes = Base64.decode(imageMini, Base64.DEFAULT);
			Calendar cal = Calendar.getInstance();
			// The thumbnail name joins the row id and the current time in milliseconds, so a
			// repeated fetch of the same row writes a new file.
			String thumbLink="infoThumb"+id+cal.getTimeInMillis()+".jpg";
			saveImageBytesOnSDCard(imageBytes,thumbLink);
			newItem.setThumbnail(thumbLink);
		}else{
			// Without a mini image, the thumbnail is set to the fixed name newsDefault.jpg.
			newItem.setThumbnail("newsDefault.jpg");
		}
		
		return newItem;
	}
	
	/**
	 * Writes into the app's internal files directory and replaces any file with the same name.
	 * IOException is only logged, so the caller still records the link even if the file is missing
	 * or partial.
	 */
	private void saveImageBytesOnSDCard(byte[] buffer, String filename){
		try{
			File outFile = new File(getFilesDir(),filename);
			OutputStream out = new FileOutputStream(outFile);
			try {
				out.write(buffer);
				out.flush();
			} finally {
				// Closing in finally releases the stream even when the write or flush throws.
				out.close();
			}

		}catch(IOException e){
			Log.e("tag", "Failed to copy asset file: " + filename, e);
		}
	}
}
