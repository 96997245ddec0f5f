/*
 * Lays out a list of ItemInfo entries as vertical cards in layout_infogeral. Each card has a
 * title, linkified text and, when the item names an image file, an image button that opens a zoom
 * screen. setInfo makes one card per item with getNewLayout and fills it through the setLayout
 * overloads, whose order and styling depend on which theme string resource the theme equals. The
 * list comes from newInstance or, for a recreated fragment, from InfoSubCategoryListMain.items.
 * Images are loaded by the ImageLoader singleton, resized to the screen once decoded, and released
 * in onDestroy.
 */
package pt.aldalor.Blue2015.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.news.ImageZoomDetailActivity;

public class InfoSubCategory extends Fragment {
	private Activity activity;
	private View v;
	private LinearLayout layoutInfo;
	/**
	 * Set by newInstance; after the system recreates the fragment only the argument bundle
	 * survives, so this is null and onCreateView rebuilds it.
	 */
	private ArrayList<ItemInfo> listInfo;
	/**
	 * Compared with string resources by equals throughout, so it must be non-null before setInfo
	 * runs.
	 */
	private String theme;
	private String subcategory;
	private ImageLoader imageLoader;
	protected DisplayImageOptions options;

	/**
	 * myInfo must not be null, since its size is read first. The list, theme and subcategory are
	 * stored in fields; the theme and the subcategory also go in the argument bundle, from which
	 * onCreateView reads them, and the list again, when the system recreated the fragment.
	 */
	public static InfoSubCategory newInstance(ArrayList<ItemInfo> myInfo,
			String theme, String subcategory) {
		InfoSubCategory fragment = new InfoSubCategory();
		Log.w("Agenda", "myAgenda SIZE: " + myInfo.size());
		// Filling the fields here lets onCreateView skip the rebuild, which runs only when
		// listInfo is null.
		fragment.setArrayList(myInfo);
		fragment.setTheme(theme);
		fragment.setSubCategory(subcategory);
		Bundle args = new Bundle();
		args.putString("theme", theme);
		args.putString("subcategory", subcategory);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null)
			return null;

		v = inflater
				.inflate(R.layout.info_subcategory, container, false);
		activity = this.getActivity();
		// Recreated by the system through the no-argument constructor: the theme's rows of this
		// subcategory are read again, grouped as the subcategory list groups them.
		if (listInfo == null) {
			theme = getArguments().getString("theme");
			subcategory = getArguments().getString("subcategory");
			listInfo = InfoSubCategoryListMain.items(activity, theme, subcategory);
		}
		layoutInfo = (LinearLayout) v.findViewById(R.id.layout_infogeral);
		// ImageLoader.getInstance returns a process-wide singleton, shared by every instance of
		// this fragment; init runs on each view creation with the default configuration.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		// The stub shows while loading, ic_empty for an empty URI and the launcher icon on
		// failure; RGB_565 uses two bytes a pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		setInfo();

		return v;
	}

	private void setInfo() {
		// For the info_blue theme the title stays empty, and setLayout skips empty titles, so no
		// title view is made.
		boolean hideTitles = false;
		if (theme.equals(getString(R.string.info_blue))) {
			hideTitles = true;
		}
		for (int i = 0; i < listInfo.size(); i++) {
			final ItemInfo item = listInfo.get(i);
			String title = "";
			if (!hideTitles) {
				title = item.getTitle();
			}
			String description = item.getDescription();
			String link = item.getUrl();
			String imageLink = item.getImageLink();
			Log.w("info", "link : " + link + " e imageLink : " + imageLink);

			/*
			 * 1ºPasso - criar um Linearlayout com o tamanho do fragmento 2ºPasso
			 * - criar um Linearlayout com o titulo de info , que é title 3ºPasso
			 * - criar um Linearlayout com o texto , que é description 4ºPasso -
			 * criar um Linearlayout com as imagens
			 */
			if (imageLink != null) {
				Log.w("info",
						"vou entrar nos percursos e altimetrias , contactos e parceiros, info geral");
				layoutInfo.addView(setLayout(getNewLayout(), title,
						description, imageLink, link));
			} else {
				Log.w("info", "vou entrar nos percursos e altimetrias 2");
				layoutInfo.addView(setLayout(getNewLayout(), title, description));
			}
		}
	}

	private LinearLayout setLayoutImage(LinearLayout layout,
			final String imageLink, final String link) {
		Log.w("Info", "4ºPasso - criar um Linearlayout com as imagens");
		ImageButton image = new ImageButton(activity);
		File file = new File(activity.getFilesDir(), imageLink);
		// When the file is missing the button is still added, without image or scale type, and it
		// still opens the zoom screen on click.
		if (file.exists()) {
			Log.w("Info", "4ºPasso - file path: " + file.getPath());
			// Initialises the loader again when onDestroy of this or another instance has
			// destroyed the singleton.
			if (!imageLoader.isInited())
				imageLoader
						.init(ImageLoaderConfiguration.createDefault(activity));
			imageLoader.displayImage("file://" + file.getPath(), image,
					options, new SimpleImageLoadingListener() {
						@Override
						@SuppressLint("NewApi")
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							Log.w("Info", "Cenas do ImageLoader");
							Point size = new Point();
							WindowManager windowManager = activity
									.getWindowManager();
							int screenWidth;
							int screenHeight;
							// Display.getSize exists from API 13 (HONEYCOMB_MR2); older releases
							// use getWidth and getHeight.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
								windowManager.getDefaultDisplay().getSize(size);
								screenWidth = size.x;
								screenHeight = size.y;
								Log.w("Info",
										"Cenas do ImageLoader. Width Screen sdk>=13 : "
												+ screenWidth);
								Log.w("Info",
										"Cenas do ImageLoader. height Screen sdk>=13: "
												+ screenHeight);

							} else {
								Display d = windowManager.getDefaultDisplay();
								screenWidth = d.getWidth();
								screenHeight = d.getHeight();
								Log.w("Info", "Cenas do ImageLoader. Width Screen : "
										+ screenWidth);
								Log.w("Info",
										"Cenas do ImageLoader. height Screen: "
												+ screenHeight);
							}

							int width = loadedImage.getWidth();
							int height = loadedImage.getHeight();
							Log.w("Info", "Cenas do ImageLoader. Width Image : " + width);
							Log.w("Info", "Cenas do ImageLoader. height Image: "
									+ height);
							// Tall images are boxed to half the screen height with their
							// proportions kept: 800x2000 on a 1080x1920 screen gives
							// 800*1920/2/2000 = 384, a 384x960 box. Wide images that fit in height
							// are fit to the screen width: 2160x1000 gives 1000*1080/2160 = 500, a
							// 1080x500 box. Images that fit the screen keep their parameters.
							if (height > screenHeight) {

								int newWidth = width * screenHeight / 2 / height;
								view.setLayoutParams(new LinearLayout.LayoutParams(
										newWidth, screenHeight / 2));
							} else if (width > screenWidth) {
								int newHeight = height * screenWidth / width;
								view.setLayoutParams(new LinearLayout.LayoutParams(
										screenWidth, newHeight));
							}

						}
					});
			image.setBackgroundResource(getResources().getColor(R.color.transp));
			// FIT_XY stretches provas images to the whole button; every other theme scales them
			// down inside it, keeping proportions.
			if (theme.equals(getString(R.string.info_blue))
					|| theme.equals(getString(R.string.info_infogeral))) {
				image.setScaleType(ScaleType.CENTER_INSIDE);
			} else if (theme.equals(getString(R.string.info_provas))) {
				image.setScaleType(ScaleType.FIT_XY);

			} else {
				image.setScaleType(ScaleType.CENTER_INSIDE);
			}

		}
		if (imageLink != null) {
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The zoom screen receives the file name under fileLink and the theme under
					// titleBar.
					Intent intent = new Intent(activity,
							ImageZoomDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fileLink", imageLink);
					bundle.putString("titleBar", theme);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		} else if (link != null) {
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		layout.addView(image);
		return layout;

	}

	private LinearLayout setLayout(LinearLayout layout, String title,
			String text) {
		Log.w("Info", "2ºPasso - criar um Linearlayout com o titulo de info , que é "
				+ title);
		Log.w("Info", "2ºPasso - criar um Linearlayout com o texto que  é " + text);
		// A null or empty title adds no view; the provas layout relies on this to add title and
		// text in separate calls around the image.
		if (title != null && !title.equals("")) {
			TextView titleTV = new TextView(activity);
			titleTV.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			if (theme.equals(getString(R.string.info_info_geral))
					|| theme.equals(getString(R.string.info_cidades)))
				titleTV.setGravity(Gravity.CENTER);
			titleTV.setPadding(10, 10, 10, 10);
			titleTV.setText(title);
			titleTV.setTextColor(getResources().getColor(R.color.apptheme_color));
			titleTV.setTextSize(16);
			titleTV.setTypeface(null, Typeface.BOLD);
			layout.addView(titleTV);

		}
		if (text != null && !text.equals("")) {
			Log.w("Info", "3ºPasso - criar um Linearlayout com o texto , que é "
					+ text);
			TextView textTV = new TextView(activity);
			textTV.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			textTV.setPadding(10, 10, 10, 10);
			textTV.setText(text);
			// Web addresses in the text become tappable links in the theme colour.
			Linkify.addLinks(textTV, Linkify.WEB_URLS);
			textTV.setLinkTextColor(getResources()
					.getColor(R.color.apptheme_color));
			// White text is used on info_blue, whose cards get no white background in
			// getNewLayout; other themes use black.
			if (theme.equals(getString(R.string.info_blue))) {
				textTV.setTextColor(getResources().getColor(R.color.branco));
			} else {
				textTV.setTextColor(getResources().getColor(R.color.preto));
			}
			textTV.setTextSize(13);
			if (theme.equals(getString(R.string.info_blue))
					|| theme.equals(getString(R.string.info_per_atl))) {
				textTV.setGravity(Gravity.CENTER);
			}
			layout.addView(textTV);

		}
		return layout;

	}

	/*
	 * 1ºPasso - criar um layout com o tamanho do fragmento 2ºPasso - criar um
	 * Linearlayout com o titulo de info , que é title 3ºPasso - criar um
	 * Linearlayout com o texto , que é description 4ºPasso - criar um
	 * Linearlayout com as imagens
	 */
	private LinearLayout setLayout(LinearLayout layout, String title,
			String description, String imageLink, String link) {
		Log.w("Info", "Passo - criar um layout para as imagens dos parceiros");
		LinearLayout layoutText;
		// The order within a card depends on the theme: grupos and infogeral put image, title,
		// text; provas puts title, image, text; all others put title, text, image. Each helper
		// adds to and returns the layout it was given, so every call fills the same card.
		if (theme.equals(getString(R.string.info_grupos))
				|| theme.equals(getString(R.string.info_infogeral))) {
			layoutText = setLayoutImage(layout, imageLink, link);
			return setLayout(layoutText, title, description);
		} else if (theme.equals(getString(R.string.info_provas))) {
			LinearLayout layoutText1 = setLayout(layout, title, null);
			layoutText1 = setLayoutImage(layoutText1, imageLink, link);
			return setLayout(layoutText1, null, description);
		} else {
			layoutText = setLayout(layout, title, description);
			return setLayoutImage(layoutText, imageLink, link);
		}
	}

	/*
	 * 1ºPasso - criar um layout com o tamanho do fragmento 2ºPasso - criar um
	 * Linearlayout com o titulo de info , que é title 3ºPasso - criar um
	 * Linearlayout com o texto , que é description 4ºPasso - criar um
	 * Linearlayout com as imagens
	 */
	private LinearLayout getNewLayout() {
		Log.w("Info", "1ºPasso - criar um layout com o tamanho do fragmento");
		LinearLayout layout = new LinearLayout(activity);
		// Every card fills the width and wraps its height, stacking its views top to bottom; only
		// info_blue cards lack the white_infos background.
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		if (!theme.equals(getString(R.string.info_blue))) {
			layout.setBackgroundResource(R.drawable.white_infos);
		}
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the memory and disc caches and destroys the shared loader, so other live
		// instances initialise it again before their next load, and images are decoded from files
		// again.
		if (imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			imageLoader.destroy();
			System.gc();
		}
	}

	protected void setArrayList(ArrayList<ItemInfo> myInfo) {
		this.listInfo = myInfo;
	}

	protected void setTheme(String theme) {
		this.theme = theme;
	}

	protected void setSubCategory(String subcategory) {
		this.subcategory = subcategory;

	}

	/**
	 * Null for a recreated instance until onCreateView has read the arguments.
	 */
	public String getSubcategory() {

		return subcategory;
	}
}
