/*
 * Exercises the app under Robolectric against the back-office data read and edited through
 * server.data(), which each test changes to steer what the app downloads. The first test registers
 * an in-memory calendar provider, adds programme items to it, and then restarts the app to check
 * that the stored event ids are matched against the provider and against back-office deletions.
 * The second walks the Mais menu's buttons, checking web addresses against the "params" rows, and
 * then the photo capture and share flow. The third checks the weather pager day by day, and the
 * fallback to the stored weather file when the service fails or the app is offline. The helpers
 * tap, screen and agenda are shared by all three tests.
 */
package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemAgenda;
import pt.aldalor.Blue2015.foto.FotoActivity;
import pt.aldalor.Blue2015.news.NewWebView;

/** The programme and its calendar link, the Mais menu, and the weather. */
@SuppressWarnings("unchecked")
public class MaisAgendaWeatherTest extends AppTest {

	/** The device calendar (Robolectric has none): one calendar, events kept in memory. */
	public static class Calendar extends ContentProvider {
		/**
		 * Events keyed by the id that insert hands out; the test reads this map directly to count
		 * and inspect what the app wrote.
		 */
		final Map<Long, ContentValues> events = new TreeMap<Long, ContentValues>();
		/**
		 * Last id handed out: insert pre-increments it, so the first event gets 101 and the second
		 * 102.
		 */
		long next = 100;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }

		@Override
		public synchronized Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id"});
			// A query whose path starts with "calendars" always returns one calendar, id 1; any
			// other query returns a row only when the trailing id names a stored event, which is
			// how the app can tell whether its event still exists.
			if (uri.getPathSegments().get(0).equals("calendars")) c.addRow(new Object[] {1L});
			else if (events.containsKey(ContentUris.parseId(uri))) c.addRow(new Object[] {ContentUris.parseId(uri)});
			return c;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			// A copy is stored, so later changes the caller makes to its ContentValues leave the
			// stored event as it was.
			events.put(++next, new ContentValues(values));
			// The returned URI is built on Events.CONTENT_URI whatever uri was passed, and ends in
			// the new id for the app to parse.
			return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, next);
		}

		@Override
		public synchronized int delete(Uri uri, String s, String[] a) {
			// Reports 1 row when the id was stored and 0 for an unknown id.
			return events.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
		}

		@Override
		public synchronized int update(Uri uri, ContentValues values, String s, String[] a) {
			ContentValues event = events.get(ContentUris.parseId(uri));
			// Merges the new values into the stored event, overwriting only the columns given.
			if (event != null) event.putAll(values);
			return event == null ? 0 : 1;
		}
	}

	@Test
	public void programmeAddsToCalendarAndNextStartChecksTheLink() throws Exception {
		// Registered under the calendar authority, so the app's calendar calls in this test reach
		// this provider.
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		idle(20000);
		MainActivity main = first.get();
		tap(main.findViewById(R.id.button_programa));
		ListView list = (ListView) main.findViewById(android.R.id.list);
		String shown = screen(list);
		for (Object row : (List<Object>) server.data().get("agenda")) { // in the app's language, as sent
			Map<String, Object> lang = (Map<String, Object>) ((Map<String, Object>) row).get("LANG");
			if (lang != null) row = lang.get(Locale.getDefault().getLanguage());
			assertTrue(shown, shown.contains((String) ((Map<String, Object>) row).get("TITLE")));
		}

		// Tapping item 0, then item 1, then item 0 again must leave exactly two events, because
		// the repeated tap finds the item already linked.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		list.performItemClick(list.getChildAt(0), 0, 0); // already in the calendar: not added twice
		idle(2000);
		assertEquals(2, calendar.events.size());
		List<ItemAgenda> agenda = agenda(main);
		// kept and gone are the provider ids that the app saved in its database for the first two
		// items.
		long kept = agenda.get(0).getCalendarEventId(), gone = agenda.get(1).getCalendarEventId();
		assertEquals(agenda.get(0).getTitle(), calendar.events.get(kept).getAsString(CalendarContract.Events.TITLE));
		assertTrue(screen(list).contains(main.getString(R.string.agenda_in_calendar)));

		// Removes the second event from outside the app, as a user deleting it in a calendar app
		// would.
		calendar.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, gone), null, null);
		first.pause().stop().destroy();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		idle(20000);
		// main serves only as the Context for opening the database here.
		agenda = agenda(main);
		// After the restart, item 0 still holds its id because the provider still has it; item 1's
		// id drops to 0 because its event no longer exists.
		assertEquals(kept, agenda.get(0).getCalendarEventId());
		assertEquals(0, agenda.get(1).getCalendarEventId());

		// the back office deletes the item in the calendar, and changes nothing else: its event goes too
		List<Object> rows = (List<Object>) server.data().get("agenda"), deletes = (List<Object>) server.data().get("deletes");
		// The item whose calendar event survived is the one the back office now deletes.
		String id = agenda.get(0).getId();
		// Removes the row from the served agenda and adds a delete entry naming table, row id and
		// time, which the next sync reads.
		rows.removeIf(row -> String.valueOf(((Map<String, Object>) row).get("ROW_ID")).equals(id));
		Map<String, Object> deleted = new TreeMap<String, Object>();
		deleted.put("TABLE", "TBL_AGENDA");
		deleted.put("ROW_ID", Long.valueOf(id));
		deleted.put("LAST_UPDT", "2015-06-01T10:00:00");
		deletes.add(deleted);
		second.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(20000);
		// The only event left belonged to the deleted item, so the provider ends up empty.
		assertTrue(calendar.events.isEmpty());
		assertEquals(2, agenda(main).size());
	}

	@Test
	public void maisOpensItsScreensAndBackReturnsToItsMenu() throws Exception {
		Mais mais = openMais(Robolectric.buildActivity(MainActivity.class).setup());
		// Maps each PARAM_ID, as a string, to its VALOR_PARAM value, so the addresses can be
		// looked up below as "35" and "34".
		Map<String, Object> params = new TreeMap<String, Object>();
		for (Object p : (List<Object>) server.data().get("params"))
			params.put(String.valueOf(((Map<String, Object>) p).get("PARAM_ID")), ((Map<String, Object>) p).get("VALOR_PARAM"));

		// The gallery opens inside Mais and hides the menu; back brings the menu back instead of
		// leaving the activity.
		tap(mais.findViewById(R.id.button_galeria));
		assertTrue(screen(mais.findViewById(R.id.layout_main_mais)).contains("Palco"));
		assertEquals(View.GONE, mais.findViewById(R.id.linearlayout_menu_mais).getVisibility());
		mais.onBackPressed();
		assertEquals(View.VISIBLE, mais.findViewById(R.id.linearlayout_menu_mais).getVisibility());
		tap(mais.findViewById(R.id.button_podcasts));
		assertTrue(screen(mais.findViewById(R.id.layout_main_mais)).contains(mais.getString(R.string.info_sem_subcategoria)));
		mais.onBackPressed();

		tap(mais.findViewById(R.id.button_passatempos));
		// Building NewWebView from the intent it was started with shows that the page it loads is
		// parameter 35.
		Intent web = shadowOf(mais).getNextStartedActivity();
		assertEquals(NewWebView.class.getName(), web.getComponent().getClassName());
		NewWebView page = Robolectric.buildActivity(NewWebView.class, web).setup().get();
		assertEquals(params.get("35"), shadowOf((WebView) page.findViewById(R.id.new_web_view)).getLastLoadedUrl());
		tap(mais.findViewById(R.id.button_jogos));
		assertEquals(params.get("34"), shadowOf(mais).getNextStartedActivity().getStringExtra("URL"));

		tap(mais.findViewById(R.id.button_mapa));
		assertEquals(Mapa.class.getName(), shadowOf(mais).getNextStartedActivity().getComponent().getClassName());
		tap(mais.findViewById(R.id.button_selfies));
		FotoActivity foto = Robolectric.buildActivity(FotoActivity.class, shadowOf(mais).getNextStartedActivity()).setup().get();
		// FotoActivity asks the camera for a result; the test answers with a 40x30 bitmap in the
		// "data" extra, and the image view must show that very object.
		Intent camera = shadowOf(foto).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(foto).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertSame(photo, ((BitmapDrawable) ((ImageView) foto.findViewById(R.id.foto_image)).getDrawable()).getBitmap());
		foto.findViewById(R.id.foto_share).performClick();
		// Share starts a chooser that wraps an ACTION_SEND intent; a non-empty file behind its
		// stream URI shows the photo was written before sharing.
		Intent send = shadowOf(foto).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		mais.onBackPressed(); // the menu is showing: out
		assertTrue(mais.isFinishing());
	}

	@Test
	public void weatherShowsEachDayAndFallsBackToTheStoredFile() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Mais mais = openMais(main);
		main.pause(); // its ping no longer sets connectedToServer
		tap(mais.findViewById(R.id.button_tempo));
		List<Object> days = (List<Object>) ((Map<String, Object>) server.data().get("weather")).get("DAYS");
		// The expected icon for each day index, five entries in all.
		int[] icons = {R.drawable.sunny, R.drawable.partly_cloudy, R.drawable.rainy, R.drawable.cloudy, R.drawable.sunny};
		ViewPager pager = (ViewPager) mais.findViewById(R.id.poll_viewpager);
		assertEquals(days.size(), pager.getAdapter().getCount());
		for (int i = 0; i < days.size(); i++) {
			pager.setCurrentItem(i);
			idle(1000);
			View v = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
			Map<String, Object> day = (Map<String, Object>) days.get(i);
			// Day i is expected to show today plus i days in UTC: a two-digit day and a
			// three-letter Portuguese month, so the fifth of March shows "05" and "MAR".
			LocalDate date = LocalDate.now(ZoneOffset.UTC).plusDays(i);
			assertEquals(String.format("%02d", date.getDayOfMonth()), text(v, R.id.tempoD1dateDia));
			assertEquals("JAN FEV MAR ABR MAI JUN JUL AGO SET OUT NOV DEZ".split(" ")[date.getMonthValue() - 1], text(v, R.id.tempoD1dateMes));
			assertEquals("max: " + day.get("MAX") + "º", text(v, R.id.tempoD1maxgraus));
			assertEquals("min: " + day.get("MIN") + "º", text(v, R.id.tempoD1mingraus));
			// Compares the drawable resource each icon was created from, not the pixels.
			assertEquals(icons[i], shadowOf(((ImageView) v.findViewById(R.id.tempoD1icone)).getDrawable()).getCreatedFromResId());
		}

		mais.onBackPressed();
		// put returns the old value, which is put back right after the tap.
		Object weather = server.data().put("weather", "down"); // the service fails: the stored file keeps its days
		tap(mais.findViewById(R.id.button_tempo));
		server.data().put("weather", weather);

		// Marks the app offline in its preferences, so the next opening reads the stored file and
		// shows the no-Internet dialog.
		mais.getSharedPreferences("MKMakinas", Context.MODE_PRIVATE).edit().putBoolean(mais.getString(R.string.connectedToServer), false).commit();
		mais.onBackPressed();
		int n = days.size();
		// With one served day, a pager that still counts n days can only have come from the stored
		// file.
		days.subList(1, n).clear(); // the service now has one day; the stored file has them all
		tap(mais.findViewById(R.id.button_tempo));
		assertEquals(n, ((ViewPager) mais.findViewById(R.id.poll_viewpager)).getAdapter().getCount());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && screen(dialog.getWindow().getDecorView()).contains("Internet"));
		// After OK, the weather screen stays up, with the menu hidden, because the file supplied
		// data.
		dialog.findViewById(R.id.error_tempo_ok).performClick();
		assertEquals(View.GONE, mais.findViewById(R.id.linearlayout_menu_mais).getVisibility());

		mais.onBackPressed();
		// With the stored file gone there is nothing to show, so after OK the menu comes back.
		new File(mais.getFilesDir(), "wheather.xml").delete();
		tap(mais.findViewById(R.id.button_tempo));
		ShadowDialog.getLatestDialog().findViewById(R.id.error_tempo_ok).performClick();
		assertEquals(View.VISIBLE, mais.findViewById(R.id.linearlayout_menu_mais).getVisibility());
	}

	/**
	 * Waits for startup, clicks Mais on the home screen and builds Mais from the intent that click
	 * started.
	 */
	private Mais openMais(ActivityController<MainActivity> main) throws Exception {
		idle(20000);
		main.get().findViewById(R.id.button_mais).performClick();
		return Robolectric.buildActivity(Mais.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	/** A click, a moment for the threads it starts (the weather's download), and the main looper's work. */
	private void tap(View v) throws InterruptedException {
		v.performClick();
		// The pause gives background threads time to post their results before the main looper
		// runs them.
		Thread.sleep(300);
		idle(5000);
	}

	/**
	 * Opens the app's database, reads the agenda and closes the database again before returning.
	 */
	private static List<ItemAgenda> agenda(Context context) {
		BDHelper db = new BDHelper(context);
		List<ItemAgenda> agenda = db.getAgenda();
		db.closeDB();
		return agenda;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts of the visible views. */
	private static String screen(View v) {
		// A hidden view contributes nothing, and neither does anything inside it.
		if (v.getVisibility() != View.VISIBLE) return "";
		// A TextView adds its text and a newline; a group then appends its children's texts, depth
		// first and in child order.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += screen(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
