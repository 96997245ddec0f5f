/*
 * Shows the images of an Instagram feed in a grid. It builds an adapter over a list of image URLs
 * first, then reads the feed address from preferences. Only when that address is set and the
 * device is online does it send a single Volley request. The response fills two parallel lists,
 * image URLs and links, and refreshes the grid. A tap opens the link at the same position. A
 * missing address, no network, or a request error all lead to a dialog whose OK button closes the
 * activity.
 */
package pt.aldalor.Blue2015.instagram;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.Blue2015.R;

/**
 * The event's Instagram feed, read from the INSTAGRAM address the back office sends (param 14), as
 * a grid of its images; a tap opens the image's link. The feed is a JSON object
 * {"data":[{"link":..,"images":{"standard_resolution":{"url":..}}}]}.
 */
public class ImageGridActivity extends Activity {

	/**
	 * Both lists are filled in the same loop, one entry from each feed item, so the grid position
	 * that indexes images also indexes links.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	private ArrayList<String> links = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_grid);

		final ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is configured only the first time any
		// screen uses it.
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// A stub shows while an image loads and the launcher icon shows if it fails. Images are
		// cached in memory and on disc, and RGB_565 uses 2 bytes per pixel instead of the 4 of
		// ARGB_8888.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// The cell height is 120 dp in pixels. For example, a density of 2.0 gives 240 px.
		final int size = (int) (120 * getResources().getDisplayMetrics().density);

		// The resource id is 0 because getView builds its own ImageView and never inflates a
		// layout.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 0, images) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell keeps its scale type and size, so only a new ImageView needs
				// them set.
				ImageView image = (ImageView) convertView;
				if (image == null) {
					image = new ImageView(getContext());
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, size));
				}
				imageLoader.displayImage(getItem(position), image, options);
				return image;
			}
		};
		GridView grid = (GridView) findViewById(R.id.image_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position))));
			}
		});

		// The address comes from the "MKMakinas" preferences. Null, empty, or no network ends
		// setup here, with no request sent and the grid left empty.
		String address = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE).getString("INSTAGRAM", null);
		if (address == null || address.equals("") || !isOnline()) {
			showErrorDialog();
			return;
		}
		// A null body makes Volley send this as a GET.
		Volley.newRequestQueue(this).add(new JsonObjectRequest(address, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A JSONException stops the loop, and the entries read before it stay
							// in the lists.
							JSONArray data = response.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject item = data.getJSONObject(i);
								links.add(item.getString("link"));
								images.add(item.getJSONObject("images")
										.getJSONObject("standard_resolution").getString("url"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The grid is refreshed once after parsing, even if parsing failed
						// partway, so whatever was read is shown.
						adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any network or HTTP failure shows the same dialog as a missing address.
						showErrorDialog();
					}
				}));
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private void showErrorDialog() {
		final Dialog errorLayout = new Dialog(this);
		errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorLayout.setContentView(R.layout.errordialog);
		// Cancelling with back only closes the dialog and leaves the empty grid open, because
		// finish() is called from OK alone.
		errorLayout.setCancelable(true);
		Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is nothing to show, so OK also leaves the grid.
				errorLayout.dismiss();
				finish();
			}
		});
		errorLayout.show();
	}
}
