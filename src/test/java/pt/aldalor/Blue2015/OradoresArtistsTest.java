/*
 * Drives the home screen's speakers page, artists list, social buttons and Instagram grid under
 * Robolectric, checking what they show or which activity they start against the data read through
 * server.data(). Because the app hands clicks to other threads, two helpers poll: click waits for
 * an activity start intent, and show waits for the fragment in R.id.layout_main to change. Both
 * idle the main looper between 10 ms sleeps, for at most 500 rounds. param looks up a back-office
 * parameter's value by its number, so expected addresses follow whatever the data holds.
 */
package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.Blue2015.artists.ArtistMain;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.info.InfoOradores;
import pt.aldalor.Blue2015.instagram.ImageGridActivity;

/** The speakers page, the artists, the social buttons and the Instagram grid, from the home screen. */
public class OradoresArtistsTest extends AppTest {

	private MainActivity start() {
		// Builds and resumes MainActivity, then waits for its startup sync.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(20000);
		return main;
	}

	/** Clicks the view and waits (the app hands clicks to threads) until an activity is started. */
	private Intent click(Activity activity, int id) throws InterruptedException {
		// Drains the intents started earlier, so the intent returned below belongs to this click.
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		activity.findViewById(id).performClick();
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(10);
		}
		// Reached after 500 rounds without a start, about five seconds plus the idling time.
		return null;
	}

	/** Clicks the view and waits until the main frame shows a fragment other than the one it showed. */
	private Fragment show(MainActivity main, int id) throws InterruptedException {
		return show(main, main.findViewById(id)::performClick);
	}

	/** Runs the action and waits until the main frame shows a fragment other than the one it showed. */
	private Fragment show(MainActivity main, Runnable action) throws InterruptedException {
		Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.layout_main);
		action.run();
		// Compares fragment instances by identity; after 500 rounds the loop gives up and returns
		// whatever is shown by then.
		for (int i = 0; i < 500 && main.getSupportFragmentManager().findFragmentById(R.id.layout_main) == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return main.getSupportFragmentManager().findFragmentById(R.id.layout_main);
	}

	private String param(int id) {
		// Returns the first row whose numeric PARAM_ID equals id, or null if no row matches.
		for (Object p : (java.util.List<?>) server.data().get("params"))
			if (((Number) ((java.util.Map<?, ?>) p).get("PARAM_ID")).intValue() == id)
				return (String) ((java.util.Map<?, ?>) p).get("VALOR_PARAM");
		return null;
	}

	@Test
	public void speakersPageOpensItsListsTheArtistsAndSharesTheStoreLinks() throws Exception {
		MainActivity main = start();
		assertTrue(show(main, R.id.bt_oradores) instanceof InfoOradores);
		int[] buttons = {R.id.bt_infogeral, R.id.bt_per_alt};
		String[] themes = {main.getString(R.string.info_oradores), main.getString(R.string.info_apresentacoes)};
		String[] rows = {"Maria Lopes", "Jazz e semba"}; // fetched by the first sync
		for (int i = 0; i < 2; i++) {
			// Each theme button shows a one-row subcategory list; tapping that row shows the
			// items, whose first title is checked.
			ListFragment subcategories = (ListFragment) show(main, buttons[i]);
			assertEquals(themes[i], subcategories.getArguments().getString("INFO_THEME"));
			assertEquals(1, subcategories.getListAdapter().getCount());
			ListFragment items = (ListFragment) show(main, () -> subcategories.getListView().performItemClick(null, 0, 0));
			assertEquals(rows[i], ((ItemInfo) items.getListAdapter().getItem(0)).getTitle());
			// Two backs return from the items to the subcategories and then to the speakers page.
			main.onBackPressed();
			main.onBackPressed();
			idle(2000);
		}
		assertEquals(ArtistMain.class.getName(), click(main, R.id.bt_artistas).getComponent().getClassName());
		// The store link is shared through a chooser whose wrapped text must contain both
		// parameters 10 and 11.
		Intent chooser = click(main, R.id.urlToPlaystore);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(param(10)) && text.contains(param(11)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void artistsAreListedFromTheBackOfficeAndATapOpensOne() throws Exception {
		List<Object> info = (List<Object>) server.data().get("info");
		for (int i = 0; i < 7; i++) { // more than one page of artists
			// Copies the last info row seven times with ROW_ID 1100 to 1106, and the artists list
			// then counts nine rows.
			Map<String, Object> artist = new HashMap<String, Object>((Map<String, Object>) info.get(info.size() - 1));
			artist.put("ROW_ID", 1100L + i);
			info.add(artist);
		}
		start();
		ArtistMain artists = Robolectric.buildActivity(ArtistMain.class).setup().get();
		idle(20000);
		ListView list = artists.getListView();
		assertEquals(9, list.getAdapter().getCount());
		// Measuring and laying out at 480x800 makes the list create the child views that are read
		// next.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		assertEquals("Ana Tavares", ((TextView) list.getChildAt(0).findViewById(R.id.news_row_title)).getText().toString());
		// Tapping the second row opens that artist's address.
		shadowOf(list).performItemClick(1);
		assertEquals("http://blue.example/artistas/paulo", shadowOf(artists).getNextStartedActivity().getDataString());
	}

	@Test
	public void socialButtonsOpenTheBackOfficeLinksOrTheDefaultsAndTheFacebookApp() throws Exception {
		MainActivity main = start();
		assertEquals(param(9), click(main, R.id.social_facebook).getDataString());
		assertEquals(param(16), click(main, R.id.social_twitter).getDataString());
		assertEquals(param(21), click(main, R.id.social_youtube).getDataString());
		SharedPreferences preferences = main.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		// With the saved links removed, the buttons fall back to string resources: here the
		// twitter button gives linkedinLink and the youtube button gives googlePlus.
		preferences.edit().remove("FACEBOOK").remove("LINKEDIN").remove("GOOGLE+").commit();
		assertEquals(main.getString(R.string.facebook), click(main, R.id.social_facebook).getDataString());
		assertEquals(main.getString(R.string.linkedinLink), click(main, R.id.social_twitter).getDataString());
		assertEquals(main.getString(R.string.googlePlus), click(main, R.id.social_youtube).getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		// Once a package with the Facebook app's name is installed, the facebook button opens
		// facebookLink instead.
		shadowOf(main.getPackageManager()).installPackage(facebook);
		assertEquals(main.getString(R.string.facebookLink), click(main, R.id.social_facebook).getDataString());
	}

	@Test
	public void instagramShowsTheFeedsImagesAndATapOpensOneOrTheErrorDialogWithNoAddress() throws Exception {
		// Started with no intent extras, the grid shows the error dialog that holds error_ok.
		Robolectric.buildActivity(ImageGridActivity.class).setup();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.error_ok));
		MainActivity main = start();
		Intent open = click(main, R.id.social_instagram);
		assertEquals(ImageGridActivity.class.getName(), open.getComponent().getClassName());
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
		idle(20000);
		GridView view = (GridView) grid.findViewById(R.id.image_grid);
		assertEquals(4, view.getAdapter().getCount());
		// The first cell's bitmap is checked by the colour of one pixel.
		Bitmap first = ((BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(Color.parseColor("#3498db"), first.getPixel(5, 5));
		// Tapping the third cell opens that post's address.
		shadowOf(view).performItemClick(2);
		assertEquals("http://instagram.example/p/p3", shadowOf(grid).getNextStartedActivity().getDataString());
	}
}
