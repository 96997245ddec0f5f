/*
 * Wires the buttons of a menu screen. Two buttons open an InfoSubCategoryListMain for a theme
 * string through the host's performTransaction, one starts ArtistMain, and one shares the app's
 * store links through a mail chooser. The host must be a MainActivity, as getActivity() is cast to
 * it before any button is set.
 */
package pt.aldalor.Blue2015.info;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import pt.aldalor.Blue2015.MainActivity;
import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.artists.ArtistMain;

public class InfoOradores extends Fragment {
	private MainActivity activity;
	private View v;
	private SharedPreferences preferences;
	private Bundle bundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null container means the fragment has no place in the layout, so no view is inflated.
		if (container == null)
			return null;
		v = inflater.inflate(R.layout.info_oradores, container,
				false);
		activity = (MainActivity) getActivity();
		preferences = activity
				.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		setButtons();
		return v;
	}

	private void setButtonThroughIntent() {
		Button button = (Button) v.findViewById(R.id.bt_artistas);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startNewIntent(ArtistMain.class);
			}
		});
	}

	private void setButtonsToPlaystoreAndFriend() {
		Button urlPlaystore = (Button) v.findViewById(R.id.urlToPlaystore);

		urlPlaystore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);

				i.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.info_subject_mail));

				// Preferences are read at click time; a missing PLAYSTORE or APPLESTORE key falls
				// back to the same aldaLorPlayStore string.
				String body = "Android version : "
						+ preferences
								.getString("PLAYSTORE",
										getString(R.string.aldaLorPlayStore))
						+ "\n"
						+ " \n iOS version : "
						+ preferences.getString("APPLESTORE",
								getString(R.string.aldaLorPlayStore));
				i.putExtra(Intent.EXTRA_TEXT, body);
				// The message/rfc822 type limits the chooser to apps that handle mail.
				i.setType("message/rfc822");
				// With no matching app the exception is swallowed and the click does nothing.
				try {
					startActivity(Intent.createChooser(i,
							getString(R.string.info_mail_chooser)));
				} catch (ActivityNotFoundException ex) {

				}
			}
		});

	}

	private void setButton(int buttonId,
			final Fragment frag, final String theme) {
		Button button = (Button) v.findViewById(buttonId);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null theme leaves the fragment's arguments as they were.
				if (theme != null) {
					bundle = new Bundle();
					bundle.putString("INFO_THEME", theme);
					frag.setArguments(bundle);
				}
				activity.performTransaction(frag);
			}
		});
	}

	private boolean isTelephonyEnabled() {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	private void setButtons() {
		// Each button gets one fragment instance, built here and handed again to
		// performTransaction on every click.
		setButton(R.id.bt_infogeral, new InfoSubCategoryListMain(),
				getString(R.string.info_oradores));
		
		setButton(R.id.bt_per_alt, new InfoSubCategoryListMain(),
				getString(R.string.info_apresentacoes));
		setButtonThroughIntent();
		setButtonsToPlaystoreAndFriend();

	}
}
