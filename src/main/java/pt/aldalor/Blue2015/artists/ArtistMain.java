/*
 * Shows the artists stored in the local database and opens an artist's URL in another app on a
 * tap. When the device is online and the preference keyed by R.string.connectedToServer is true,
 * it marks an update as running, clears the saved page number and asks the back office for a
 * token, then for the first page of artists. A preference listener reloads the list when
 * ARTISTUPDATE turns false. The error callback reloads it too, so the screen shows whatever pages
 * were stored up to that point.
 */
package pt.aldalor.Blue2015.artists;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemArtist;
import pt.aldalor.Blue2015.bd.ItemNew;
import pt.aldalor.Blue2015.services.BackOfficeRequest;

/**
 * Lists the stored artists (title and thumbnail file) and opens an artist's URL on a tap. When
 * online and connected to the server it pages the artists in from the back office and reloads.
 */
public class ArtistMain extends ListActivity {

	/**
	 * The "MKMakinas" preferences, shared with the back office code through the ARTISTUPDATE and
	 * numberPageArtist keys.
	 */
	private SharedPreferences preferences;
	private BackOfficeRequest BO;
	/**
	 * Replaced on each loadArtists, so click positions index the latest list shown.
	 */
	private ArrayList<ItemArtist> artists;

	/**
	 * BackOfficeRequest sets ARTISTUPDATE back to false once the last page of artists is stored.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener artistUpdate = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Setting ARTISTUPDATE to true in onCreate, and removing numberPageArtist, also fire
			// this listener. Only a change of ARTISTUPDATE to false reloads.
			if ("ARTISTUPDATE".equals(key) && !sharedPreferences.getBoolean(key, false))
				loadArtists();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		// The listener is a field because SharedPreferences keeps only weak references to its
		// listeners, and a local one could be collected. It is registered before the update starts
		// so the change to false cannot be missed.
		preferences.registerOnSharedPreferenceChangeListener(artistUpdate);
		// Artists already stored appear at once, before any network work.
		loadArtists();

		if (isOnline() && preferences.getBoolean(getString(R.string.connectedToServer), false)) {
			// The paging starts again from the first page.
			preferences.edit().putBoolean("ARTISTUPDATE", true).remove("numberPageArtist").commit();
			BO = new BackOfficeRequest(this) {
				@Override
				protected void onTokenResponse() {
					// Once a token is in hand, the artist request starts from the first page.
					BO.getAllArtists(BackOfficeRequest.FIRSTPAGE);
				}

				@Override
				protected void getPublicUsers(JSONArray response) {
				}

				@Override
				protected void getMyNews(JSONArray response) {
				}

				@Override
				protected void getMyFriends(JSONArray items) {
				}

				@Override
				protected void getUserByEmail(JSONObject response) {
				}

				@Override
				protected void getError() {
					// Shows the pages stored before the error.
					loadArtists();
				}

				@Override
				protected void getANew(ItemNew myNew) {
				}

				@Override
				protected void getUserOrError(String userId) {
				}
			};
			BO.getToken();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered so that later preference changes do not reload a destroyed activity.
		preferences.unregisterOnSharedPreferenceChangeListener(artistUpdate);
		super.onDestroy();
	}

	private void loadArtists() {
		// Reads the whole ARTISTS table in table order and sets a new adapter over it on every
		// call.
		BDHelper db = new BDHelper(this);
		artists = db.getArtists();
		db.closeDB();
		// Same row as the info lists: thumbnail and title.
		setListAdapter(new ArrayAdapter<ItemArtist>(this, R.layout.news_row, artists) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null)
					v = getLayoutInflater().inflate(R.layout.news_row, parent, false);
				ItemArtist item = getItem(position);
				((TextView) v.findViewById(R.id.news_row_title)).setText(item.getTitle());
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The shared ImageLoader is initialised with default settings the first time a row
				// is drawn, if nothing has done it before.
				if (!imageLoader.isInited())
					imageLoader.init(ImageLoaderConfiguration.createDefault(ArtistMain.this));
				imageLoader.displayImage("file://" + new File(getFilesDir(), item.getThumbnail()).getPath(),
						(ImageView) v.findViewById(R.id.news_row_image));
				return v;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// If no app can handle the URL, ActivityNotFoundException is caught and the tap does
			// nothing.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(artists.get(position).getUrl())));
		} catch (ActivityNotFoundException e) {
		}
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
