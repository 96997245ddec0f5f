/*
 * Each test starts MainActivity with start(), which waits through answered() until the server has
 * had a request after the start time and then gone quiet. Between starts the tests edit the
 * server's data() lists so the next sync sees new, changed or deleted rows. Assertions read back
 * the "MKMakinas" preferences, the BDHelper database and the files under getFilesDir(). open keeps
 * the live controllers so close(), also run after each test, tears them down before the next
 * start.
 */
package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Gallery;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backoffice.BackOfficeServer;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemInfo;
import pt.aldalor.Blue2015.bd.ItemPublicity;
import pt.aldalor.Blue2015.info.InfoSubCategoryList;
import pt.aldalor.Blue2015.info.InfoSubCategoryListMain;

/** The back-office sync jobs of MainActivity, against the stand-in server. */
public class SyncTest extends AppTest {

	/**
	 * start() clears this before adding, so open.get(0) is the activity of the last start(); the
	 * bare create() in theStoredCountsArePostedAndThenCleared is never added and never closed.
	 */
	private final List<ActivityController<MainActivity>> open = new ArrayList<ActivityController<MainActivity>>();

	@Test
	@Config(qualifiers = "pt")
	public void firstStartFillsTheDatabaseAndTheCoverFlow() {
		MainActivity a = start();
		SharedPreferences p = prefs();
		assertFalse(p.getBoolean("FIRSTTIMEACCESS", true));
		// DATA_FIM must begin with the ISO date sixty days after today in UTC, so a value stored
		// in another zone can fail near midnight.
		assertTrue(p.getString("DATA_FIM", "").startsWith(LocalDate.now(ZoneOffset.UTC).plusDays(60).toString()));
		assertEquals("10", p.getString("TIME_GPS", null));
		assertEquals("http://instagram.example/feed", p.getString("INSTAGRAM", null));
		BDHelper db = new BDHelper(a);
		List<String> thumbs = Arrays.asList("Musicos", "Podcasts", "Musicas", "Galeria", "Videos"), full = Arrays.asList("Blue", "Contactos");
		int n = 0;
		// Only the seven themes whose images are stored are counted; a thumbs theme must have its
		// thumbnail file and no image file, and a full theme must have both.
		for (Map<String, Object> r : rows("info")) {
			if (!thumbs.contains(r.get("THEME")) && !full.contains(r.get("THEME")))
				continue;
			ItemInfo item = db.getInfoById(String.valueOf(r.get("ROW_ID")));
			assertEquals(r.get("TITLE"), item.getTitle());
			assertTrue(new File(a.getFilesDir(), item.getThumbnail()).exists());
			assertEquals(full.contains(r.get("THEME")), item.getImageLink() != null && new File(a.getFilesDir(), item.getImageLink()).exists());
			n++;
		}
		// Thirteen is how many of the server's info rows fall in these seven themes; adding rows
		// there in the server data changes it.
		assertEquals(13, n);
		assertEquals("Abertura", db.getOneAgendaRow("11").getTitle()); // in the device's language
		assertEquals(3, db.getAgenda().size());
		assertTrue(db.searchNewRow("21") && db.searchNewRow("22"));
		List<ItemPublicity> ads = db.getPublicity();
		assertEquals(2, ads.size());
		assertTrue(new File(a.getFilesDir(), ads.get(0).getImagelink()).exists());
		assertEquals("Palco principal", db.getPoints().get(0).getDescricao());
		assertEquals(3, db.getPoints().size());
		assertEquals(Arrays.asList("Ana Tavares", "Trio Kianda", "Paulo Mukongo", "Banda Blue"), coverFlow(a));
	}

	@Test
	public void laterStartsMarkChangedThemesAndPullTheirUpdatesAndDeletes() {
		start();
		rows("info").add(row("ROW_ID", 203L, "THEME", "Blue", "TITLE", "Palco da baia", "IMAGE", "#123456", "LAST_UPDT", "2015-06-01T10:00:00"));
		rows("info").add(row("ROW_ID", 106L, "THEME", "Musicos", "TITLE", "Nova Voz", "IMAGE", "#654321", "LAST_UPDT", "2015-06-01T10:30:00"));
		for (Iterator<Map<String, Object>> it = rows("info").iterator(); it.hasNext();)
			if (it.next().get("ROW_ID").equals(301L))
				it.remove();
		rows("deletes").add(row("TABLE", "TBL_EVENT_INFO", "THEME", "Contactos", "ROW_ID", 301L, "LAST_UPDT", "2015-06-01T11:00:00"));
		MainActivity a = start();
		SharedPreferences p = prefs();
		assertTrue(p.getBoolean("botaoBlue", false) && p.getBoolean("botaoContactos", false));
		assertFalse(p.getBoolean("botaoMusicas", false));
		// The first start gave four titles; five means the one new Musicos row was fetched in this
		// same start, while the Blue and Contactos changes only set their flags.
		assertEquals(5, coverFlow(a).size()); // the cover flow's theme is pulled at once
		BDHelper db = new BDHelper(a);
		String older = db.getInfoById("202").getThumbnail();
		start(); // the marked themes are pulled from their stored dates
		assertEquals("Palco da baia", db.getInfoById("203").getTitle());
		assertFalse(db.searchInfoRow("301"));
		assertEquals(older, db.getInfoById("202").getThumbnail()); // rows older than the stored date don't come again
		// A theme's flag is cleared once its changes have been pulled.
		assertFalse(prefs().getBoolean("botaoContactos", true));
	}

	@Test
	public void pageByPageThroughAThemeLongerThanAPage() {
		for (long id = 611; id <= 618; id++)
			rows("info").add(row("ROW_ID", id, "THEME", "Galeria", "TITLE", "Foto " + id, "IMAGE", "#808080", "LAST_UPDT", "2015-05-05T10:00:00"));
		MainActivity a = start();
		// Ten is the eight rows added here plus the Galeria rows already in the server data; it
		// only holds if every page of the theme is fetched.
		assertEquals(10, new BDHelper(a).getInfo("Galeria").size());
	}

	@Test
	public void pingStoresTheServerStateAndARefreshWithoutItShowsTheErrorDialog() throws Exception {
		MainActivity a = start();
		assertTrue(prefs().getBoolean("connectedToServer", false));
		server.stop();
		open.get(0).pause().resume(); // the ping timer starts over and pings at once
		// Polls for up to 200 times 50 ms, about ten seconds, because the ping's answer arrives
		// off the main looper.
		for (int i = 0; i < 200 && prefs().getBoolean("connectedToServer", true); i++)
			Thread.sleep(50);
		assertFalse(prefs().getBoolean("connectedToServer", true));
		refreshMusicas(a);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.findViewById(R.id.error_ok));
	}

	@Test
	public void aRefusedTokenIsFetchedAgainAndTheRequestGoesOn() throws Exception {
		MainActivity a = start();
		String token = prefs().getString("MYTOKEN", null);
		server.stop(); // the back office starts over and no longer knows the app's token
		server = BackOfficeServer.start();
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		rows("info").add(row("ROW_ID", 403L, "THEME", "Musicas", "TITLE", "Baia azul", "IMAGE", "#2244aa", "LAST_UPDT", "2015-06-02T10:00:00"));
		long t = System.currentTimeMillis();
		refreshMusicas(a);
		answered(t);
		// The default equals the old token, so a missing MYTOKEN also fails this check.
		assertNotEquals(token, prefs().getString("MYTOKEN", token));
		assertEquals("Baia azul", new BDHelper(a).getInfoById("403").getTitle());

		close();
		prefs().edit().putLong("MYTOKENDATE", System.currentTimeMillis() + 600000).commit(); // an expiry ahead, no token stored
		start();
		assertNotNull(prefs().getString("MYTOKEN", null));
	}

	@Test
	public void theStoredCountsArePostedAndThenCleared() {
		start();
		close();
		BDHelper db = new BDHelper(RuntimeEnvironment.getApplication());
		for (ItemPublicity ad : db.getPublicity()) {
			ad.setNumberOfPrints(ad.getId().equals("31") ? "7" : "4");
			ad.setNumberOfClicks(ad.getId().equals("31") ? "2" : "0");
			db.setUpdatePublicity(ad);
		}
		long t = System.currentTimeMillis();
		// the next start posts them (created only: onResume's banner timer would count new prints after the post)
		Robolectric.buildActivity(MainActivity.class).create();
		answered(t);
		// The server keeps posted numbers as Long, so the expected list is 7L, 2L, 4L, 0L.
		assertEquals(Arrays.asList(7L, 2L, 4L, 0L), Arrays.asList(rows("publicity").get(0).get("PRINTS"), rows("publicity").get(0).get("CLICKS"),
				rows("publicity").get(1).get("PRINTS"), rows("publicity").get(1).get("CLICKS")));
		for (ItemPublicity ad : db.getPublicity())
			assertEquals("0 0", ad.getNumberOfPrints() + " " + ad.getNumberOfClicks());
	}

	/** Closes the app if it is open, starts it and waits for the back office's answers. */
	private MainActivity start() {
		close();
		long t = System.currentTimeMillis();
		// setup() runs create, start and resume, so timers begun in onResume run too.
		open.add(Robolectric.buildActivity(MainActivity.class).setup());
		answered(t);
		return open.get(0).get();
	}

	/** Waits for the app's first request after t (it may leave from another thread) and then for the answers. */
	private void answered(long t) {
		// Up to ten seconds; idling the main looper lets requests posted through a Handler leave,
		// and comparing with t ignores requests from an earlier start.
		for (int i = 0; i < 200 && server.lastRequest() < t; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		// Then waits up to 30 seconds for the server to go quiet, as idle() defines it.
		idle(30000);
	}

	@After
	public void close() {
		for (ActivityController<MainActivity> c : open)
			c.pause().stop().destroy();
		open.clear();
	}

	/** Opens the first subcategory of Musicas from the home screen and pulls its list down (the listener a swipe ends in). */
	private void refreshMusicas(MainActivity a) throws Exception {
		// Goes through the home button and the first subcategory row, so the list refreshed is the
		// one InfoSubCategoryList shows for that subcategory.
		a.findViewById(R.id.button_musicas).performClick();
		((ListFragment) shown(a, InfoSubCategoryListMain.class)).getListView().performItemClick(null, 0, 0);
		// Robolectric can't perform the swipe gesture, so the support library's private mListener
		// field is read by reflection and onRefresh is called directly; if the field is renamed,
		// this throws NoSuchFieldException.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(shown(a, InfoSubCategoryList.class).getView().findViewById(R.id.swipe_container))).onRefresh();
	}

	/** Waits for performTransaction's commit to show a fragment of the type. */
	private Fragment shown(MainActivity a, Class<?> type) throws InterruptedException {
		// Up to 200 tries 50 ms apart; a fragment only counts once resumed, since refreshMusicas
		// needs its view and list.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.layout_main);
			if (type.isInstance(f) && f.isResumed())
				return f;
			Thread.sleep(50);
		}
		// The thrown error names the fragment type that never appeared.
		throw new AssertionError("No " + type.getSimpleName());
	}

	private static List<String> coverFlow(MainActivity a) {
		// The FancyCoverFlow view is a Gallery here, and each adapter item is cast to ItemInfo.
		Gallery flow = (Gallery) a.findViewById(R.id.fancyCoverFlow);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < flow.getAdapter().getCount(); i++)
			titles.add(((ItemInfo) flow.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rows(String key) {
		// The tests add and remove rows in these lists in place and expect the server to answer
		// from them.
		return (List<Map<String, Object>>) server.data().get(key);
	}

	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}
}
