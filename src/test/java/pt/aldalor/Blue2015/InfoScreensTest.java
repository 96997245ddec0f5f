/*
 * Drives the home menu, the theme lists, item detail, general info and InfoMain through
 * Robolectric activities, after start() has run MainActivity so its first sync fills the database.
 * Checks read what a user would see: texts() and images() walk the visible views for text and
 * centre-pixel colours, while stored() and info() read rows back through BDHelper. serverInfo()
 * and server.data() edit the rows the server answers with, so a later pull() or detail fetch sees
 * the change. settle() follows each click, tap, pull or back press so fragment transactions, the
 * main looper and image loading finish before the next assertion.
 */
package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.info.InfoMain;
import pt.aldalor.Blue2015.info.InfoSubCategoryList;
import pt.aldalor.Blue2015.info.InfoSubCategoryListMain;
import pt.aldalor.Blue2015.info.InfoSubCategoryListMainList;
import pt.aldalor.Blue2015.info.InfoSubCategoryListView;
import pt.aldalor.Blue2015.news.ImageZoomDetailActivity;

/**
 * The home screen and the info screens, driven through the app against the back-office
 * stand-in. Each test first starts the app, whose first sync stores the info themes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest extends AppTest {

	@Test
	public void home() throws Exception {
		// Every test begins with start(), so the info themes are in the database before any screen
		// queries them.
		MainActivity main = start();
		AdapterView<?> covers = (AdapterView<?>) main.findViewById(R.id.fancyCoverFlow);
		List<String> titles = new ArrayList<String>();
		// Each cover-flow item is an ItemInfo, and the order of their titles is the list compared
		// below.
		for (int i = 0; i < covers.getCount(); i++)
			titles.add(((ItemInfo) covers.getItemAtPosition(i)).getTitle());
		assertEquals(Arrays.asList("Ana Tavares", "Trio Kianda", "Paulo Mukongo", "Banda Blue"), titles);
		// texts() only collects views that are visible, so this shows the first cover was
		// rendered, not just present in the adapter.
		assertTrue(texts(covers).contains("Ana Tavares"));
		// Tapping cover 0 starts the detail activity instead of swapping a fragment, so the intent
		// is read from the activity's shadow.
		tap(covers, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(InfoSubCategoryListView.class.getName(), detail.getComponent().getClassName());
		assertEquals(Arrays.asList("101", "Ana Tavares", "Voz e piano.", "Musicos", "Jazz", "http://blue.example/musicos/ana"),
				extras(detail, "id", "title", "description", "theme", "subcategoria", "url"));
		// The thumbnail extra is only required to be present, because its value is not compared.
		assertNotNull(detail.getStringExtra("thumbnail"));

		// themes[i] and buttons[i] pair up: button i must open an InfoSubCategoryListMain whose
		// INFO_THEME argument is themes[i] and whose adapter holds the single entry checked below.
		String[] themes = {"Musicas", "Videos"};
		int[] buttons = {R.id.button_musicas, R.id.button_videos};
		for (int i = 0; i < 2; i++) {
			main.findViewById(buttons[i]).performClick();
			settle();
			ListFragment list = (ListFragment) shown(main, R.id.layout_main);
			assertTrue(list instanceof InfoSubCategoryListMain);
			assertEquals(themes[i], list.getArguments().getString("INFO_THEME"));
			assertEquals(Arrays.asList("Sem subcategoria"), items(list.getListAdapter()));
			// Back must pop the list and bring the Menu fragment back, so each turn of the loop
			// starts from the home screen.
			main.onBackPressed();
			settle();
			assertTrue(shown(main, R.id.layout_main) instanceof Menu);
		}
		main.findViewById(R.id.button_mais).performClick();
		// The Mais button launches a separate activity and does not replace the fragment in
		// layout_main.
		assertEquals(Mais.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onBackPressed();
		// With only the Menu left, back finishes MainActivity.
		assertTrue(main.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void themeLists() throws Exception {
		start();
		// Mais is built after start() so that its Galeria button lists themes that are already
		// stored.
		ActivityController<Mais> controller = Robolectric.buildActivity(Mais.class).setup();
		Mais mais = controller.get();
		mais.findViewById(R.id.button_galeria).performClick();
		settle();
		ListFragment subcategories = (ListFragment) shown(mais, R.id.layout_main_mais);
		// The subcategory tapped below is the one at position 1 of this adapter.
		assertEquals(Arrays.asList("Palco", "Publico"), items(subcategories.getListAdapter()));
		tap(subcategories.getListView(), 1);
		settle();
		InfoSubCategoryList list = (InfoSubCategoryList) shown(mais, R.id.layout_main_mais);
		assertEquals(Arrays.asList("O publico"), texts(list.getListView()));
		tap(list.getListView(), 0);
		Intent detail = shadowOf(mais).getNextStartedActivity();
		assertEquals(InfoSubCategoryListView.class.getName(), detail.getComponent().getClassName());
		assertEquals(Arrays.asList("602", "O publico", "Galeria", "Publico"), extras(detail, "id", "title", "theme", "subcategoria"));

		// Online with the server up: the theme is fetched again, stored and listed.
		serverInfo(602).put("TITLE", "O publico ao vivo");
		// pull() calls the refresh listener directly. idle then lets the fetch be answered and
		// stored, and settle lets the list rebuild.
		pull(list);
		idle(10000);
		settle();
		// Index 1 is where the edited row sits among the stored Galeria rows, so its new title
		// proves the fetched row replaced the old one.
		assertEquals("O publico ao vivo", stored("Galeria").get(1).getTitle());
		assertEquals(Arrays.asList("O publico ao vivo"), texts(list.getListView()));

		// A new row of the subcategory is listed after the pull; once the server deleted them all, none is.
		Map<String, Object> added = new HashMap<String, Object>(serverInfo(602));
		added.put("ROW_ID", 603);
		added.put("TITLE", "A plateia");
		((List<Object>) server.data().get("info")).add(added);
		pull(list);
		idle(10000);
		settle();
		assertEquals(Arrays.asList("O publico ao vivo", "A plateia"), texts(list.getListView()));
		// Recreated by the system (as on rotation): the list is read again from its arguments, and pulls as before.
		controller.recreate();
		settle();
		// After recreate the controller holds a new activity, so both the Mais and the list
		// references are read again.
		mais = controller.get();
		list = (InfoSubCategoryList) shown(mais, R.id.layout_main_mais);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("A plateia", ((ItemInfo) list.getListAdapter().getItem(1)).getTitle());
		for (int id : new int[] {602, 603}) {
			((List<Object>) server.data().get("info")).remove(serverInfo(id));
			Map<String, Object> deleted = new HashMap<String, Object>();
			deleted.put("TABLE", "TBL_EVENT_INFO");
			deleted.put("THEME", "Galeria");
			deleted.put("ROW_ID", id);
			deleted.put("LAST_UPDT", "2015-05-08T10:00:00");
			((List<Object>) server.data().get("deletes")).add(deleted);
		}
		pull(list);
		idle(10000);
		settle();
		// An empty adapter and no visible text show that both deletes reached the database and the
		// adapter.
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(Arrays.asList(), texts(list.getListView()));

		// The last ping found no server: the error dialog.
		mais.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE).edit().putBoolean("connectedToServer", false).commit();
		pull(list);
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertNotNull(error.findViewById(R.id.error_ok));
		// The error dialog has an OK button but no errorMessage view, which tells it apart from
		// the internet dialog checked next.
		assertNull(error.findViewById(R.id.errorMessage));
		error.dismiss();

		// Offline: the internet dialog.
		shadowOf((ConnectivityManager) mais.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(list);
		Dialog internet = ShadowDialog.getLatestDialog();
		assertTrue(internet.isShowing());
		assertEquals(mais.getString(R.string.erro_message_artista), ((TextView) internet.findViewById(R.id.errorMessage)).getText().toString());
	}

	@Test
	public void itemDetail() throws Exception {
		start();
		// Stored with its image (Blue comes with images): shown from the database; no store button for Blue.
		InfoSubCategoryListView view = open(stored("Blue").get(0));
		List<String> texts = texts(view.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("O festival", "Tres dias de musica junto a baia.")));
		// images() keeps only the centre pixel of each bitmap at RGB 565 precision, so a single
		// colour identifies which image was drawn.
		assertEquals(Arrays.asList(rgb("#2471a3")), images(view.findViewById(R.id.scroll_view_list)));
		assertEquals(View.GONE, view.findViewById(R.id.storeButton).getVisibility());

		// Stored without its image (Musicos comes as thumbnails): fetched by id, stored and shown.
		ItemInfo ana = stored("Musicos").get(0);
		assertNull(ana.getImageLink());
		view = open(ana);
		// The detail screen fetched the entry by id and stored its image link, so the row read
		// back now has one.
		String imageLink = info("101").getImageLink();
		assertNotNull(imageLink);
		texts = texts(view.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("Ana Tavares", "Voz e piano.")));
		assertEquals(Arrays.asList(rgb("#1f5fbf")), images(view.findViewById(R.id.scroll_view_list)));
		assertEquals(View.VISIBLE, view.findViewById(R.id.storeButton).getVisibility());

		view.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the description, a blank line, then the url.
		assertEquals("Voz e piano.\n\nhttp://blue.example/musicos/ana", share.getStringExtra(Intent.EXTRA_TEXT));

		view.findViewById(R.id.newsview_image).performClick();
		Intent zoom = shadowOf(view).getNextStartedActivity();
		// The zoom intent carries the stored image link as fileLink and the title as titleBar.
		assertEquals(Arrays.asList(imageLink, "Ana Tavares"), extras(zoom, "fileLink", "titleBar"));
		// The zoom activity is built from that same intent, to check that it shows the same title
		// and image.
		Activity zoomed = Robolectric.buildActivity(ImageZoomDetailActivity.class, zoom).setup().get();
		assertEquals(Arrays.asList("Ana Tavares"), texts(zoomed.getWindow().getDecorView()));
		assertEquals(Arrays.asList(rgb("#1f5fbf")), images(zoomed.getWindow().getDecorView()));

		// The image no longer decodes, so the media store takes none (insertImage gives null): the text is shared alone.
		new FileOutputStream(new File(view.getFilesDir(), imageLink)).close();
		view.findViewById(R.id.share_button).performClick();
		share = (Intent) shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Voz e piano.\n\nhttp://blue.example/musicos/ana", share.getStringExtra(Intent.EXTRA_TEXT));
		// The absence of EXTRA_STREAM shows the share went ahead with its text only.
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Closed while its entry is fetched: the wait dialog goes with it; the answer is stored but builds nothing.
		ItemInfo trio = stored("Musicos").get(1);
		ActivityController<InfoSubCategoryListView> closed;
		Dialog wait;
		synchronized (server) { // the server answers once the screen is closed
			closed = Robolectric.buildActivity(InfoSubCategoryListView.class, intent(trio)).setup();
			wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			closed.pause().stop().destroy();
		}
		assertFalse(wait.isShowing());
		// The sleep gives the server's thread time to answer once the lock is released, before the
		// looper is drained.
		Thread.sleep(300);
		idle(10000);
		assertNotNull(info(trio.getId()).getImageLink());
		// An empty title bar shows that the late answer built no views on the destroyed screen.
		assertEquals("", ((TextView) closed.get().findViewById(R.id.titlenavigationBar)).getText().toString());

		// Offline, a Videos item (no description) as its list opens it (no thumbnail extra): placeholders.
		shadowOf((ConnectivityManager) view.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ItemInfo video = stored("Videos").get(0);
		// Clearing the thumbnail matches the intent its list builds, which leaves the detail
		// screen with no image extra.
		video.setThumbnail(null);
		view = open(video);
		assertTrue(texts(view.getWindow().getDecorView()).contains(view.getString(R.string.semDescricaoDisponivel)));
		// The grey is the centre colour of the placeholder image.
		assertEquals(Arrays.asList(rgb("#9e9e9e")), images(view.findViewById(R.id.scroll_view_list)));
	}

	@Test
	public void infoGeral() throws Exception {
		start();
		Mais mais = Robolectric.buildActivity(Mais.class).setup().get();
		// The Blue button shows the general info in layout_infogeral inside Mais.
		mais.findViewById(R.id.button_blue).performClick();
		settle();
		View screen = mais.findViewById(R.id.layout_infogeral);
		// Texts and images are both compared in on-screen order.
		assertEquals(Arrays.asList("Tres dias de musica junto a baia.", "A venda na bilheteira e online."), texts(screen));
		assertEquals(Arrays.asList(rgb("#2471a3"), rgb("#17a589")), images(screen));
		// Back returns to the Mais buttons before the contacts button is clicked.
		mais.onBackPressed();
		settle();
		mais.findViewById(R.id.button_contactos).performClick();
		settle();
		screen = mais.findViewById(R.id.layout_infogeral);
		assertEquals(Arrays.asList("Organizacao", "info@blue.example"), texts(screen));
		assertEquals(Arrays.asList(rgb("#7f8c8d")), images(screen));
	}

	@Test
	public void infoMain() throws Exception {
		start();
		// InfoMain reads the theme to list from its INFO_THEME extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoMain.class).putExtra("INFO_THEME", "Musicos");
		ActivityController<InfoMain> controller = Robolectric.buildActivity(InfoMain.class, intent).setup();
		InfoMain info = controller.get();
		settle();
		ListFragment subcategories = (ListFragment) shown(info, R.id.layout_main);
		assertEquals(Arrays.asList("Jazz", "Sem subcategoria", "Semba"), items(subcategories.getListAdapter()));
		// Tapping position 0 opens the first subcategory's items, which show as a title followed
		// by its description.
		tap(subcategories.getListView(), 0);
		settle();
		assertEquals(Arrays.asList("Ana Tavares", "Voz e piano.", "Trio Kianda", "Contrabaixo, bateria e guitarra."),
				texts(info.findViewById(R.id.layout_infogeral)));
		info.onBackPressed();
		settle();
		// Support fragments compare by identity, so this requires the same fragment instance back,
		// not a rebuilt one.
		assertEquals(subcategories, shown(info, R.id.layout_main));
		assertEquals(Arrays.asList("Jazz", "Sem subcategoria", "Semba"), texts(subcategories.getListView()));

		// Back straight after a tap shows the subcategories again, and the screen stays.
		tap(subcategories.getListView(), 0);
		// Only the main looper runs here, without settle()'s sleeps, so back arrives before the
		// item list has fully settled.
		shadowOf(Looper.getMainLooper()).idle();
		info.onBackPressed();
		settle();
		// InfoMain must not finish on a back press that lands while the item transaction is still
		// pending.
		assertFalse(info.isFinishing());
		assertEquals(subcategories, shown(info, R.id.layout_main));

		// Recreated by the system while the items show (as on rotation): the restored items are built
		// from their arguments, and InfoMain starts again at its subcategories.
		tap(subcategories.getListView(), 2);
		settle();
		controller.recreate();
		settle();
		assertTrue(shown(controller.get(), R.id.layout_main) instanceof InfoSubCategoryListMainList);
	}

	// ------------------------------------------------------------------ helpers

	private MainActivity start() {
		// The long idle lets MainActivity's first sync store the themes before any test reads
		// them.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(30000);
		return main;
	}

	/** Lets the hosts' transactions commit, and the main looper and the image loader finish. */
	private void settle() throws InterruptedException {
		// Twenty rounds of a 50 ms sleep and a looper drain give about a second for work on other
		// threads to post back to the main looper.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private InfoSubCategoryListView open(ItemInfo item) throws InterruptedException {
		InfoSubCategoryListView view = Robolectric.buildActivity(InfoSubCategoryListView.class, intent(item)).setup().get();
		idle(10000);
		settle();
		return view;
	}

	private static Intent intent(ItemInfo item) {
		// Copies each field of the item under the extra key the detail screen reads, the same way
		// a list opens it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InfoSubCategoryListView.class);
		return i.putExtra("id", item.getId()).putExtra("title", item.getTitle()).putExtra("description", item.getDescription())
				.putExtra("url", item.getUrl()).putExtra("imageLink", item.getImageLink()).putExtra("thumbnail", item.getThumbnail())
				.putExtra("subcategoria", item.getSubcategory()).putExtra("theme", item.getTheme());
	}

	private static android.support.v4.app.Fragment shown(FragmentActivity activity, int id) {
		return activity.getSupportFragmentManager().findFragmentById(id);
	}

	private static void tap(AdapterView<?> list, int position) {
		// getChildAt counts only the views on screen, so the child index is offset by the first
		// visible position. For example, position 3 with first visible 2 clicks child 1.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Pulls the list down: the app's refresh listener runs. */
	private static void pull(InfoSubCategoryList list) throws Exception {
		// The listener is read from SwipeRefreshLayout's private mListener field by reflection, so
		// the app's own refresh listener runs without a touch gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView().findViewById(R.id.swipe_container))).onRefresh();
	}

	private Map<String, Object> serverInfo(int id) {
		// ROW_ID is compared as text, so an Integer or a String id both match; the method returns
		// null when no row has the id.
		for (Object row : (List<?>) server.data().get("info"))
			if (((Map<?, ?>) row).get("ROW_ID").toString().equals(String.valueOf(id)))
				return (Map<String, Object>) row;
		return null;
	}

	private static List<ItemInfo> stored(String theme) {
		// A new BDHelper is opened for each call and closed after the read, so no helper stays
		// open between checks.
		BDHelper db = new BDHelper(RuntimeEnvironment.getApplication());
		List<ItemInfo> list = db.getInfo(theme);
		db.closeDB();
		return list;
	}

	private static ItemInfo info(String id) {
		BDHelper db = new BDHelper(RuntimeEnvironment.getApplication());
		ItemInfo item = db.getInfoById(id);
		db.closeDB();
		return item;
	}

	private static List<String> extras(Intent intent, String... keys) {
		List<String> values = new ArrayList<String>();
		for (String key : keys)
			values.add(intent.getStringExtra(key));
		return values;
	}

	private static List<Object> items(Adapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	/** The texts of the visible text views under view, in order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Views that are not VISIBLE are skipped together with their children, and empty texts are
		// skipped too, so only text a user could see is collected.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** The colour in the middle of each visible image under view (in RGB 565 precision). */
	private static List<Integer> images(View view) {
		List<Integer> colours = new ArrayList<Integer>();
		if (view.getVisibility() != View.VISIBLE)
			return colours;
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			// The mask 0xF8FCF8 keeps the top 5, 6 and 5 bits of red, green and blue and drops
			// alpha. For example, 0xFF2471A3 becomes 0x2070A0, which is what rgb("#2471a3") gives.
			colours.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xF8FCF8);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				colours.addAll(images(((ViewGroup) view).getChildAt(i)));
		return colours;
	}

	private static int rgb(String colour) {
		// Parses the hex digits after the '#' and applies the same mask, so an expected colour
		// equals a pixel read from an RGB 565 bitmap.
		return Integer.parseInt(colour.substring(1), 16) & 0xF8FCF8;
	}
}
