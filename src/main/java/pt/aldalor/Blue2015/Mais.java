/*
 * Shows a menu of tiles, each either starting another activity or swapping a fragment into a
 * content area that takes the menu's place. initButtons wires the tiles. performTransaction hides
 * the menu, shows a wait dialog, puts the fragment into the content area and pushes it on
 * mFragmentStack. onBackPressed walks that stack back, first to the previous fragment, then to the
 * menu, and leaves the activity only when the stack is empty. The fragment manager's own back
 * stack is not used, so mFragmentStack alone decides what back does.
 */
package pt.aldalor.Blue2015;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Stack;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.foto.FotoActivity;
import pt.aldalor.Blue2015.info.InfoGeral;
import pt.aldalor.Blue2015.info.InfoSubCategoryListMain;
import pt.aldalor.Blue2015.news.NewWebView;
import pt.aldalor.Blue2015.services.BackOfficeRequest;
import pt.aldalor.Blue2015.tempo.TempoMain;

public class Mais extends FragmentActivity {

	private BackOfficeRequest BO;
	private SharedPreferences preferences;
	private ProgressDialog progress;
	private BDHelper db;
	/**
	 * Fragments shown since the menu was last visible, newest on top; its size drives
	 * onBackPressed.
	 */
	private Stack<Fragment> mFragmentStack = new Stack<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mais);
		initButtons();
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		progress = new ProgressDialog(this);

	}

	private LinearLayout getButton(int id) {
		return (LinearLayout) findViewById(id);

	}

	private void initButtons() {

		getButton(R.id.button_galeria).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Gallery and podcasts share one list fragment, told apart by the
						// "INFO_THEME" string.
						Fragment frag = new InfoSubCategoryListMain();
						Bundle bundle = new Bundle();
						bundle.putString("INFO_THEME",
								getString(R.string.info_galeria));

						frag.setArguments(bundle);

						performTransaction(frag);
					}
				});

		getButton(R.id.button_selfies).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getBaseContext(),
								FotoActivity.class);
						startActivity(i);
					}
				});

		getButton(R.id.button_mapa).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getBaseContext(), Mapa.class));
					}
				});

		getButton(R.id.button_podcasts).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Fragment frag = new InfoSubCategoryListMain();
						Bundle bundle = new Bundle();
						bundle.putString("INFO_THEME",
								getString(R.string.info_podcasts));
						frag.setArguments(bundle);

						performTransaction(frag);

					}
				});

		getButton(R.id.button_passatempos).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The link comes from the "MKMakinas" preferences, "" when never stored,
						// and NewWebView receives it as the "URL" extra. Any exception while
						// starting it is swallowed, so the tap then does nothing.
						try {
							Bundle bundle = new Bundle();
							bundle.putString("URL", preferences.getString(
									"PASSATEMPOS_LINK", ""));
							Intent intent = new Intent(
									getApplicationContext(), NewWebView.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				});

		getButton(R.id.button_jogos).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Bundle bundle = new Bundle();
							bundle.putString("URL",
									preferences.getString("JOGOS_LINK", ""));
							Intent intent = new Intent(
									getApplicationContext(), NewWebView.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				});

		getButton(R.id.button_blue).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// InfoGeral serves both the blue and the contacts tiles, chosen by
						// "INFO_THEME".
						Fragment frag = new InfoGeral();
						bundle.putString("INFO_THEME",
								getString(R.string.info_blue));
						frag.setArguments(bundle);
						performTransaction(frag);
					}
				});

		getButton(R.id.button_contactos).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						Fragment frag = new InfoGeral();
						bundle.putString("INFO_THEME",
								getString(R.string.info_contactos));
						frag.setArguments(bundle);
						performTransaction(frag);
					}
				});

		getButton(R.id.button_tempo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						performTransaction(new TempoMain());
					}
				});

	}

	/**
	 * Called from tile clicks on the UI thread, where runOnUiThread runs the Runnable at once. The
	 * push, the commit request and the dismiss therefore all happen before this method returns.
	 * commit only schedules the replacement, so the dialog can be gone before the fragment is
	 * drawn.
	 */
	public void performTransaction(final Fragment frag) {

		// A new dialog is made on each call. It is dismissed after the commit.
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setContentView(R.layout.wait);

		findViewById(R.id.layout_main_mais).setVisibility(View.VISIBLE);
		findViewById(R.id.linearlayout_menu_mais).setVisibility(View.GONE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				// push returns the same fragment, so it is recorded on the stack and shown in one
				// step.
				fragmentTransaction.replace(R.id.layout_main_mais,
						mFragmentStack.push(frag));
				fragmentTransaction.commit();
				Log.w("Mais", "performTransaction. size " + mFragmentStack.size());
				progress.dismiss();
			}
		});

	}

	@Override
	public void onBackPressed() {
		Log.w("Mais", "onBackPressed. size " + mFragmentStack.size());
		
		// One fragment left: drop it and show the menu again. The fragment stays in the hidden
		// container until the next transaction replaces it. initButtons attaches the same
		// listeners again.
		if (mFragmentStack.size() == 1) {
			if (!mFragmentStack.isEmpty()) {
				mFragmentStack.pop();
			}

			findViewById(R.id.layout_main_mais).setVisibility(View.GONE);
			findViewById(R.id.linearlayout_menu_mais).setVisibility(View.VISIBLE);
			initButtons();
		} else if (mFragmentStack.size() > 1) {

			if (!mFragmentStack.isEmpty()) {
				mFragmentStack.pop();
			}
			
			findViewById(R.id.layout_main_mais).setVisibility(View.VISIBLE);
			findViewById(R.id.linearlayout_menu_mais).setVisibility(View.GONE);
			
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.layout_main_mais, mFragmentStack.peek());
			fragmentTransaction.commit();
			
		} else {
			if(!mFragmentStack.isEmpty()) {
				mFragmentStack.pop();
			}
			
			super.onBackPressed();
		}
	}

}
