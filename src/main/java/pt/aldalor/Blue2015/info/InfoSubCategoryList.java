/*
 * Shows one theme's info items for a single subcategory as a list of rows, each with a thumbnail
 * and a title, and opens a detail screen for the row that is tapped. The items come from
 * newInstance or, when the system recreates the fragment, from InfoSubCategoryListMain.items using
 * the saved arguments. The itemInfo field is what the rows, the taps and each refresh read. A
 * pull-to-refresh checks connectivity and a stored server flag, then asks the back office for a
 * token, and in onTokenResponse asks for the theme's updates. In getMyNews the theme is reloaded
 * from the local database, regrouped by subcategory, and this fragment's group replaces the
 * adapter's contents; failures and a missing network are reported in dialogs.
 */
package pt.aldalor.Blue2015.info;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.Blue2015.MainActivity;
import pt.aldalor.Blue2015.Mais;
import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

/**
 * The host must be a MainActivity or a Mais, since onCreateView casts getActivity() to one of the
 * two, and a second failed cast would throw.
 */
public class InfoSubCategoryList extends ListFragment{


	
	private Activity activity;
	private String subcategory, theme;
	private OrderAdapter adaptor;
	/**
	 * Rows in on-screen order: getView and onListItemClick index it by position, and each refresh
	 * replaces it with this subcategory's group.
	 */
	private List<ItemInfo> itemInfo;
	private View v;
	private ProgressDialog progress;
	private ListView listView;
	private ImageLoader imageLoader;
	protected DisplayImageOptions options;
	/**
	 * Rebuilt on each refresh as a map from subcategory name to its items; being a TreeMap, its
	 * keys stay in sorted order.
	 */
	private Map<String, ArrayList<ItemInfo>> infos; 
	private ArrayList<String> subcategories; 
	/**
	 * Created on the first refresh that reaches getMyNews, and closed again after each read.
	 */
	private BDHelper db;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Made together with the fragment on its thread's looper; it runs the refreshing poll.
	 */
	private final Handler handler = new Handler();
	private SharedPreferences preferences;
	private int pageArtist ;
	/**
	 * Rebuilt on every pull while online; onTokenResponse calls back into it, so it has to be
	 * assigned before getToken runs.
	 */
	private BackOfficeRequest BO;



	/**
	 * Theme, items and subcategory are stored in plain fields through setters; the theme and the
	 * subcategory also go in the arguments Bundle, from which onCreateView reads them, and the items
	 * again, when the system recreated the fragment.
	 */
	public static InfoSubCategoryList newInstance(List<ItemInfo> itemInfo, String theme, String subcategory) {
		
		InfoSubCategoryList infoList = new InfoSubCategoryList();
		infoList.setTheme(theme);
		infoList.setArrayItemInfo(itemInfo);
		infoList.setSubCategory(subcategory);
		Bundle args = new Bundle();
		args.putString("theme", theme);
		args.putString("subcategory", subcategory);
		infoList.setArguments(args);
		return infoList;
	}

	protected void setSubCategory(String subcategory) {
		this.subcategory = subcategory;
		
	}

	protected void setArrayItemInfo(List<ItemInfo> itemInfo) {
		this.itemInfo = itemInfo;
		
	}

	protected void setTheme(String theme) {
		this.theme = theme;
		
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle  savedInstanceState) {
		if(container == null) {
	         // We have different layouts, and in one of them this
	         // fragment's containing frame doesn't exist.  The fragment
	         // may still be created from its saved state, but there is
	         // no reason to try to create its view hierarchy because it
	         // won't be displayed.
	         return null;
	     }
		
		v = inflater.inflate(R.layout.info_subcategory_list, container, false);
		try{
			// A failed cast throws ClassCastException, which sends control to the Mais cast; a
			// host of any other type makes that second cast throw.
			activity = (MainActivity) getActivity();
		} catch (Exception e1) {
			activity = (Mais) getActivity();
		}
		
		this.preferences = this.activity.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		this.pageArtist = 1;
		
		  imageLoader = ImageLoader.getInstance();
		  
		  // The image loader is a process-wide singleton, and onDestroy destroys it, so each new
		  // view initialises it again.
		  imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		  
		  options = new DisplayImageOptions.Builder()
				  .showStubImage(R.drawable.ic_stub)
				  .showImageForEmptyUri(R.drawable.ic_launcher)
				  .showImageOnFail(R.drawable.ic_launcher)
				  .cacheInMemory(true)
				  .cacheOnDisc(true)
				  .bitmapConfig(Bitmap.Config.RGB_565)
				  .build();
		  
		  
		  // The dialog must exist before the OrderAdapter is built, because its constructor
		  // dismisses it; reversing that order would dereference a null field.
		  progress = new ProgressDialog(activity);

		  progress.setIndeterminate(true);
		  progress.setCancelable(false);
		  progress.show();

		  // Called after show(), so the wait layout replaces the view the progress dialog set up
		  // while it was being shown.
		  progress.setContentView(R.layout.wait);
		
		// Get data at the array list
		Log.i("Artist", " ---------------------------- ");
		
		// Recreated by the system through the no-argument constructor: the theme's rows of this
		// subcategory are read again, grouped as the subcategory list groups them.
		if (itemInfo == null) {
			theme = getArguments().getString("theme");
			subcategory = getArguments().getString("subcategory");
			itemInfo = InfoSubCategoryListMain.items(activity, theme, subcategory);
		}
		for ( int i=0; i< itemInfo.size(); i++){
			Log.w("InfoList", "ID: " + itemInfo.get(i).getId() + " TITLE: " + itemInfo.get(i).getTitle());
		}
		
		Log.i("Artist", " ---------------------------- ");

		
		adaptor = new OrderAdapter(activity);
		
		setListAdapter(adaptor);
		
		listView = (ListView) v.findViewById(android.R.id.list);
		
        // On a pull, refresh only when online, and call getToken only when the preference flag
        // named by R.string.connectedToServer is true (default false); otherwise an error dialog
        // or the no-internet dialog is shown.
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                
                if(isOnline()) {
					// Created only while online, which matches the later isOnline branch, the only
					// path that calls getToken on it.
					BO = new BackOfficeRequest(activity) {

						@Override
						protected void onTokenResponse() {
							// get info of this theme from BackOffice
							Log.w("InfoSubCategory", "Vou ao serviço buscar tudo do tema : " + InfoSubCategoryList.this.theme);
							Log.w("InfoSubCategory", "Data para ir ao serviço de get updates and deletes da info das peferences: " + preferences.getString(theme, null));
							
						// Spaces in the theme become plus signs before the request, so the theme
						// "a b" is sent as "a+b".
						if(theme.contains(" ")) {
             	   			String newTheme = theme.replace(" ", "+");
         				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "true", newTheme, 0,8);
         			}else{
         				BO.getUpdatesAndDeletesInfoByDateAndPageAndRecords("2004-02-11T00:00:00.000Z", "true", theme, 0,8);
         			}			
									
					}
						@Override
						protected void getUserOrError(String userName) {
							
						}
						@Override
						protected void getMyNews(JSONArray news) {
							// Reload this theme's info from the database and group it by subcategory
							if (InfoSubCategoryList.this.db == null) {
								InfoSubCategoryList.this.db = new BDHelper(activity);
							}
							// The news argument itself is not read: this theme's rows are fetched
							// from the database again, and the connection is closed straight
							// after.
							itemInfo = InfoSubCategoryList.this.db.getInfo(InfoSubCategoryList.this.theme);
							InfoSubCategoryList.this.db.closeDB();
							infos = new TreeMap<String, ArrayList<ItemInfo>>();
							subcategories = new ArrayList<String>();
							for (int i = 0; i < itemInfo.size(); i++) {
								ItemInfo item = itemInfo.get(i);
								String subcategory = item.getSubcategory();
								Log.w("InfoSubCategory", "tema : " + InfoSubCategoryList.this.theme + " subcategoria " + subcategory);
								// Items with a null or empty subcategory, or one ending in "null",
								// are filed under the R.string.info_sem_subcategoria text; items
								// with "B", "A", "B" and null give the groups A:[2nd], B:[1st,
								// 3rd] and the fallback:[4th].
								if (subcategory == null || subcategory.endsWith("null") || subcategory.equals("")) {
									subcategory = InfoSubCategoryList.this.getString(R.string.info_sem_subcategoria);
									Log.w("InfoSubCategory", "Sem Subcategoria" + subcategory);
								}
								if (infos.containsKey(subcategory)) {
									ArrayList<ItemInfo> myInfo = infos.get(subcategory);
									myInfo.add(item);
									infos.put(subcategory, myInfo);
								} else {
									ArrayList<ItemInfo> myInfo = new ArrayList<ItemInfo>();
									myInfo.add(item);
									infos.put(subcategory, myInfo);
									// A name enters subcategories only the first time it is seen,
									// so the list holds no duplicates before it is sorted.
									subcategories.add(subcategory);
								}
							}
							Collections.sort(subcategories);
							// Picks this fragment's group out of the freshly grouped map; an empty
							// list when no reloaded item falls under this fragment's subcategory.
							itemInfo = infos.get(InfoSubCategoryList.this.subcategory);
							if (itemInfo == null) {
								itemInfo = new ArrayList<ItemInfo>();
							}
							if (adaptor == null) {
								adaptor = new OrderAdapter(activity);
								setListAdapter(adaptor);
							} else {
								// clear() empties the list the adapter was built with, and addAll
								// then fills it with the new group, so the adapter's count matches
								// the outer itemInfo that getView reads.
								adaptor.clear();
								adaptor.addAll(itemInfo);
							}
							// Stops the spinner and removes any progress dialog once the reload is
							// done.
							swipeLayout.setRefreshing(false);
							if (progress != null) {
								progress.dismiss();
							}
						}
						@Override
						protected void getANew(ItemNew news) {
							
						}
						@Override
						protected void getUserByEmail(JSONObject users) {
							
						}
						@Override
						protected void getPublicUsers(JSONArray publicUsers) {
							
						}
						@Override
						protected void getMyFriends(JSONArray friends) {
							
						}


						@Override
						protected void getError() {
							
							// On failure, the spinner and the progress dialog are cleared before
							// the error dialog appears, so no wait indicator stays behind it.
							swipeLayout.setRefreshing(false);
			     			if (progress != null) {
								progress.dismiss();
							}
			     			showErrorDialog();
							
						}
						
					};
				}
					

				
				if (isOnline()) {
					if (preferences.getBoolean(getString(R.string.connectedToServer), false)) {
						BO.getToken();

					} else {
						showErrorDialog();
					}
				} else {
					showInternetDialog();
				}

				
				
                
                
                // The spinner is turned off right after the request starts, so the posted runnable
                // finds it off when it runs and does not post itself again, unless refreshing was
                // switched back on in the meantime.
                swipeLayout.setRefreshing(false);
                handler.post(refreshing);
            }
        });
 
        // Four colours alternate in the refresh spinner's animation.
        swipeLayout.setColorScheme(R.color.apptheme_color, 
                R.color.branco,
                R.color.apptheme_color, 
                R.color.branco);
        
		return v;
	}
	
	private void navigationBar(){
		((TextView) v.findViewById(R.id.titlenavigationBar)).setVisibility(View.GONE);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
		Bundle bundle = new Bundle();

		// The position maps straight into itemInfo, which after a refresh is the current group,
		// the same list the rows were drawn from.
		ItemInfo item = itemInfo.get(position);
		
		Log.w("InfoList", "POSITION : " + position);
		Log.w("InfoList", "ONCLICK ID: " + item.getId());

	    bundle.putString("id", item.getId());
	    bundle.putString("title", item.getTitle());
	    bundle.putString("theme", theme);
	    bundle.putString("description", item.getDescription());
	    bundle.putString("url", item.getUrl());
	    bundle.putString("imageLink", item.getImageLink());
	    // The subcategory goes under the key "subcategoria", unlike the "subcategory" key used in
	    // the fragment's arguments.
	    bundle.putString("subcategoria", subcategory);
	    Intent intent = new Intent(activity, InfoSubCategoryListView.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
	
	//----------------------------------------------------------------------------------------------
	public class OrderAdapter extends ArrayAdapter<ItemInfo> {

		private Context context;
		/**
		 * Reused by every getView call; it holds the thumbnail file of the last row drawn.
		 */
		File file;
	
		public OrderAdapter(Context context) 
		{
			// ArrayAdapter keeps the list given here for its count; a refresh refills it from the
			// outer itemInfo field, which getView reads.
			super(context, R.layout.news_row, itemInfo);
			this.context = context;
			// Closes the wait dialog shown in onCreateView as soon as the adapter exists.
			progress.dismiss();
		}
	

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
		    View v = convertView;
		    // A recycled row is reused as it is; otherwise news_row is inflated without a parent.
		    if (v == null)
		    {
		        LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.news_row, null);
		    }
		    
		    ItemInfo item = itemInfo.get(position);
		    
		    Log.i("InfoList", " ---------------------------- ");
		    Log.w("InfoList", "title - " + item.getTitle());
		    Log.w("InfoList", "imageLink - " + item.getImageLink());
		    Log.i("InfoList", " ---------------------------- ");

		    
		    if (item.getThumbnail() != null) {
				ImageView image = (ImageView) v.findViewById(R.id.news_row_image);
				try {
					file = new File(activity.getFilesDir(), item.getThumbnail());
					// Re-initialised here because onDestroy may already have destroyed the shared
					// loader.
					if (!imageLoader.isInited()) {
						imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
					}
					imageLoader.displayImage("file://" + file.getPath(), image, options);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		    
		    TextView title = (TextView) v.findViewById(R.id.news_row_title);
		    title.setText(item.getTitle());
		    	    	
		return(v);

		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The guard covers a fragment whose onCreateView returned early without a container, so
		// the loader was never initialised; both the memory cache and the disc cache are cleared
		// before the loader is destroyed.
		if (imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
		}
	}
	
	private String getNewString( int max, String string){
		 
		
		// Truncates only when at least three characters would be saved: with max 10, a
		// 13-character string becomes its first 10 characters plus "..." (13 in total), while a
		// 12-character string is returned unchanged.
		if (string.length() >= max + 3) {
			String newString = string.substring(0, max);
			newString += "...";
			return newString;
			
			   

		} else {
			return string;
		}
	   
	}
	
	private void showInternetDialog() {
		// Dialog com a mensagem de erro
		final Dialog noInternet = new Dialog(activity);
		noInternet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		noInternet.setContentView(R.layout.error_internet);
		TextView mensagem = (TextView) noInternet.findViewById(R.id.errorMessage);
		mensagem.setText(getString(R.string.erro_message_artista));
		// Not cancelable, so the OK button is the only way to close it.
		noInternet.setCancelable(false);
		
		Button ok = (Button) noInternet.findViewById(R.id.error_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				noInternet.dismiss();

			}
		});

		noInternet.show();

	}

	
	
	/* Check internet connection */
    public boolean isOnline() {
		// Depends on activity, which onCreateView sets, so this must not run before the view is
		// created; a connecting network counts as online.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    		return true;
    	}
    	return false;
	}
    
    private void showErrorDialog() {
		// Dialog com a mensagem de erro
		final Dialog errorLayout = new Dialog(activity);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		// Unlike the no-internet dialog, this one can be dismissed with back, but only OK also
		// dismisses the progress dialog.
		errorLayout.setCancelable(true);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (progress != null) {
					progress.dismiss();
				}
				errorLayout.dismiss();

			}
		});

		errorLayout.show();

	}
    
    private final Runnable refreshing = new Runnable() {

        public void run() {

            try {

                // While the spinner is showing, this re-posts itself every 1000 ms, and it stops
                // once the spinner is off.
                if (swipeLayout.isRefreshing()) {
                    handler.postDelayed(this, 1000);

                } else {

                    swipeLayout.setRefreshing(false);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

        }
    };

	public String getSubcategory() {
		// Either the value passed to newInstance, or the one read back from the arguments after
		// recreation.
		return this.subcategory;
	}


	
}
