/*
 * Shows one fragment at a time in the layout_main container and keeps its own stack of them.
 * onCreate shows a subcategory list for the theme in the launching intent's INFO_THEME extra.
 * performTransaction pushes and shows each further fragment, and back pops the top fragment and
 * shows the one below.
 */
package pt.aldalor.Blue2015.info;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.Stack;

import pt.aldalor.Blue2015.R;

public class InfoMain extends FragmentActivity {
	private String theme;
	private ProgressDialog progress;
	/**
	 * Fragments are replaced without addToBackStack, so this stack alone decides what back shows;
	 * its top is the fragment on screen.
	 */
	private Stack<Fragment> mFragmentStack = new Stack<Fragment>();
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		theme = getIntent().getExtras().getString("INFO_THEME");
		InfoSubCategoryListMainList frag = new InfoSubCategoryListMainList();
		Bundle bundle = new Bundle();
		bundle.putString("INFO_THEME", theme);
		frag.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.layout_main, mFragmentStack.push(frag));
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		if (!mFragmentStack.isEmpty())
			mFragmentStack.pop();
		// With [list, detail], back pops detail and shows list; the next back empties the stack
		// and finishes through super.
		if (mFragmentStack.size() > 0) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.layout_main, mFragmentStack.peek());
			fragmentTransaction.commit();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The push and commit run on the UI thread, so back and the saving of the activity's state see
	 * them in the order of the calls.
	 */
	public void performTransaction(final Fragment frag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.layout_main, mFragmentStack
						.push(frag));
				fragmentTransaction.commit();
			}

		});
	}
}
