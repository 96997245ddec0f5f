/*
 * Exercises login, logout and registration, the trace settings form, the map with its markers and
 * route, the trace service, and the friends list against the server's data map. Requests are
 * synchronised through server.lastRequest(): start(), send() and back() note it before acting, and
 * answered() runs the looper until it changes and then until the app is idle. Each activity built
 * by start() is kept in started, so stopTimers() can pause it after the test. The MKMakinas
 * preferences hold the login and trace state that the tests set and check.
 */
package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, logout and register, trace settings, the map, tracing and friends. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("unchecked")
public class LoginMapTest extends AppTest {

	/**
	 * loginLogoutRegister adds its own controller here, so its MainActivity is paused after the
	 * test as well.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** Starts the activity; it is paused when the test ends, which stops its timers. */
	<T extends Activity> T start(Class<T> type) {
		// The stamp is taken before setup, so a request sent while the activity is being created
		// counts as new.
		long since = server.lastRequest();
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		started.add(controller);
		answered(since);
		return controller.get();
	}

	@After
	public void stopTimers() {
		for (ActivityController<?> controller : started)
			controller.pause();
	}

	/** Runs the looper until a request after since has come to the server, then until the app is idle. */
	void answered(long since) {
		// Runs short idles until a new request arrives or 3000 ms of wall time pass, then idles
		// long anyway. A screen that sends nothing therefore costs about three seconds.
		for (long end = System.currentTimeMillis() + 3000; server.lastRequest() == since && System.currentTimeMillis() < end;)
			idle(20);
		idle(20000);
	}

	/** Clicks the view, and waits for the request it sends to be answered. */
	void send(View view) {
		long since = server.lastRequest();
		view.performClick();
		answered(since);
	}

	static SharedPreferences prefs() {
		// These are the app's own preferences, read through the application context, so the test
		// sees whatever any activity wrote.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
	}

	List<Map<String, Object>> data(String key) {
		return (List<Map<String, Object>>) server.data().get(key);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * A null intent builds Login with no extras. The click sends the typed credentials and waits
	 * for the answer.
	 */
	Login login(Intent intent, String email, String password) {
		Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, password);
		send(login.findViewById(R.id.login_button));
		return login;
	}

	@Test
	public void loginLogoutRegister() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(main);
		idle(20000);
		click(main.get(), R.id.menu_loginout);
		// peek leaves the intent queued, so next() can still take it for the class check.
		Intent toLogin = shadowOf(main.get()).peekNextStartedActivity();
		assertEquals(Login.class.getName(), next(main.get()));
		Login login = login(toLogin, "joana@blue.example", "wrong");
		// A wrong password shows the error dialog and leaves the screen open with REGISTADO unset.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.error_ok));
		assertFalse(login.isFinishing() || prefs().getBoolean("REGISTADO", false));
		login = login(toLogin, "joana@blue.example", "joana123");
		// A successful login finishes Login, sets REGISTADO and stores the user id the server
		// returned, 1 here.
		assertTrue(login.isFinishing() && prefs().getBoolean("REGISTADO", false) && prefs().getInt("MYUSERID", 0) == 1);
		// Taking main through stop and restart lets it redraw the menu with the logged-in name.
		main.pause().stop().restart().start().resume();
		View menu = main.get().findViewById(R.id.layout_main);
		assertEquals("Joana Silva", text(menu, R.id.user_name));

		prefs().edit().putBoolean("inService", true).commit(); // as Mapa leaves it while tracing
		click(main.get(), R.id.menu_loginout);
		// Logging out while inService is true stops TraceService and removes REGISTADO, MYUSERID
		// and inService.
		assertEquals(TraceService.class.getName(), shadowOf(main.get()).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs().getBoolean("REGISTADO", true) || prefs().contains("MYUSERID") || prefs().getBoolean("inService", true));
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.user_name).getVisibility());

		Login register = Robolectric.buildActivity(Login.class).setup().get();
		type(register, R.id.login_email, "ana@blue.example");
		type(register, R.id.login_password, "ana123");
		click(register, R.id.login_register);
		// Registering with the name field empty shows the login_empty_fields toast.
		assertEquals(register.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());
		type(register, R.id.login_name, "Ana Lopes");
		send(register.findViewById(R.id.login_register));
		// The new user is appended as the fourth row of users, and the id 4 it gets is stored as
		// MYUSERID.
		Map<String, Object> ana = data("users").get(3);
		assertEquals("Ana Lopes ana@blue.example 4", ana.get("NAME") + " " + ana.get("EMAIL") + " " + prefs().getInt("MYUSERID", 0));
		assertTrue(register.isFinishing() && prefs().getBoolean("REGISTADO", false));
	}

	@Test
	public void traceSettings() {
		// Logging in with a null intent needs no MainActivity first; the preferences it writes
		// carry the session into the screens started afterwards.
		login(null, "rui@blue.example", "rui123");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.menu_showname);
		LoginTrace trace = Robolectric.buildActivity(LoginTrace.class, shadowOf(main).getNextStartedActivity()).setup().get();
		CheckBox no = (CheckBox) trace.findViewById(R.id.logintrace_checkno);
		assertTrue(no.isChecked()); // Rui is TRACED 1
		no.performClick();
		click(trace, R.id.logintrace_savebutton);
		// Unchecking no leaves no choice made, and saving then shows the dialog with Ok_button.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.Ok_button));

		click(trace, R.id.logintrace_checkyes);
		click(trace, R.id.logintrace_checksim); // a participant without a frontal number
		type(trace, R.id.form_editefuncao, "Enfermeiro");
		type(trace, R.id.form_editetelefone, "+244 923 000 002");
		send(trace.findViewById(R.id.logintrace_savebutton));
		Map<String, Object> rui = data("users").get(1);
		// Choosing yes saves TRACED as 0, the function in X_VARCHAR_1 and the phone in
		// X_VARCHAR_5.
		assertEquals("0 Enfermeiro +244 923 000 002", rui.get("TRACED") + " " + rui.get("X_VARCHAR_1") + " " + rui.get("X_VARCHAR_5"));
		assertTrue(trace.isFinishing() && prefs().getInt("TRACEVISIBLE", -1) == 0 && "Enfermeiro".equals(prefs().getString("MYFUNCTION", null)));
		// A fresh LoginTrace reads the saved choice back, so sim shows as checked.
		assertTrue(((CheckBox) Robolectric.buildActivity(LoginTrace.class).setup().get().findViewById(R.id.logintrace_checksim)).isChecked());
	}

	/** The map's row (a marker or the route) whose text starts with start; null when none. */
	static TextView row(Activity mapa, String start) {
		// The rows live in the view with id 1; each is a TextView whose left compound drawable is
		// the marker icon.
		ViewGroup rows = (ViewGroup) mapa.findViewById(1);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i)).getText().toString().startsWith(start))
				return (TextView) rows.getChildAt(i);
		return null;
	}

	static boolean shows(TextView row, String asset) throws IOException {
		// Compares the row's icon with the asset decoded from the app's assets; sameAs needs equal
		// size, config and pixels.
		return ((BitmapDrawable) row.getCompoundDrawables()[0]).getBitmap().sameAs(BitmapFactory.decodeStream(row.getContext().getAssets().open(asset)));
	}

	static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void map() throws Exception {
		// Setting the second params row to 1 configures the map's refresh timer, so a new position
		// arrives within answered()'s wait.
		data("params").get(1).put("VALOR_PARAM", "1"); // TIME_GPS
		login(null, "joana@blue.example", "joana123");
		start(MainActivity.class);
		Mapa mapa = start(Mapa.class);
		assertTrue(row(mapa, "Palco principal") != null && row(mapa, "Bilheteira") != null && row(mapa, "Posto medico") != null);
		TextView rui = row(mapa, "Rui Costa - ");
		// The row text is the name, a time as HH:MM and the coordinates, and its icon must be
		// circle7.png.
		assertTrue(rui.getText().toString().matches("Rui Costa - \\d\\d:\\d\\d \\(-8.8128, 13.2311\\)") && shows(rui, "Maps/circle7.png"));
		assertTrue(shows(row(mapa, "Marta Neto - "), "Maps/circle_ina.png"));
		data("positions").get(0).put("LATITUDE", -8.9); // Rui moves; the timer brings it
		// Waiting from the current stamp catches the next timed request, which brings back the new
		// latitude.
		answered(server.lastRequest());
		assertTrue(row(mapa, "Rui Costa - ").getText().toString().endsWith("(-8.9, 13.2311)"));

		GoogleMap map = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		long since = server.lastRequest();
		// Simulates a GPS fix, then runs one main-looper task at a time until the map has taken
		// it.
		shadowOf((LocationManager) mapa.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(-8.83, 13.24));
		while (map.getMyLocation() == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertNull(row(mapa, "Route")); // the fix is handled without waiting for the route
		// The route request is awaited only now, and its answer adds a row for a 20-point route.
		answered(since);
		assertNotNull(row(mapa, "Route: 20 points"));

		// The style button toggles between satellite and normal, so two clicks return to normal.
		click(mapa, R.id.chooseMapStyle);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		click(mapa, R.id.chooseMapStyle);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		click(mapa, R.id.buttonShowCircuit);
		// Showing the circuit moves the camera target to the circuit's latitude.
		assertEquals(41.305645, map.getCameraPosition().target.latitude, 1e-9);

		click(mapa, R.id.buttonFollowMe);
		Intent share = shadowOf(mapa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The expected tail is today's date as yyyyMMdd, then that number plus one, then the event
		// id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(date + (Integer.parseInt(date) + 1) + "?event_id=2035"));
	}

	@Test
	public void mapNotLoggedInAfterTheEndOrOffline() {
		// A far-off DATA_FIM keeps the event running, so the map offers its register button to a
		// user who is not logged in.
		prefs().edit().putString("DATA_FIM", "2099-12-31").commit();
		Mapa mapa = start(Mapa.class);
		click(mapa, R.id.mapa_button_register);
		Intent toLogin = shadowOf(mapa).peekNextStartedActivity();
		assertEquals(Login.class.getName(), next(mapa));
		// The register button passes afterMapa to Login and finishes the map.
		assertTrue(toLogin.getBooleanExtra("afterMapa", false) && mapa.isFinishing());

		// With DATA_FIM already past, starting the map shows the end dialog, whose message ends
		// with that date.
		prefs().edit().putString("DATA_FIM", "2015-06-20").commit();
		start(Mapa.class);
		Dialog ended = ShadowDialog.getLatestDialog();
		assertTrue(ended.findViewById(R.id.end_event_ok) != null && ((TextView) ended.findViewById(R.id.errorMessage)).getText().toString().endsWith("2015-06-20"));

		prefs().edit().putString("DATA_FIM", "2099-12-31").commit();
		// With no active network the map shows the error dialog, and its OK button finishes the
		// screen.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		mapa = start(Mapa.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.error_ok).performClick();
		assertTrue(mapa.isFinishing());
	}

	@Test
	public void tracing() {
		login(null, "rui@blue.example", "rui123");
		prefs().edit().putString("DATA_FIM", "2099-12-31").commit();
		Mapa mapa = start(Mapa.class);
		assertEquals(View.VISIBLE, mapa.findViewById(R.id.buttonTrace).getVisibility());
		// Starting the trace schedules an alarm whose pending intent starts TraceService, and sets
		// inService.
		click(mapa, R.id.buttonTrace);
		AlarmManager alarms = (AlarmManager) mapa.getSystemService(Context.ALARM_SERVICE);
		Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(TraceService.class.getName(), start.getComponent().getClassName());
		assertTrue(prefs().getBoolean("inService", false));

		// The service is built from the alarm's saved intent, as the alarm itself would start it.
		ServiceController<TraceService> service = Robolectric.buildService(TraceService.class, start).create().startCommand(0, 1);
		LocationManager locations = (LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix(-8.8, 13.25));
		idle(10000);
		long since = server.lastRequest();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // TIME_GPS
		answered(since);

		click(mapa, R.id.buttonTrace);
		assertEquals(TraceService.class.getName(), shadowOf(mapa).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs().getBoolean("inService", true));
		// The count is taken before destroy, so the check below sees exactly one GPS request
		// removed with the service.
		int requests = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size();
		service.destroy(); // as the stop does; its location updates end with it
		assertEquals(requests - 1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		// With TRACEVISIBLE at 2, the trace button opens LoginTrace instead of starting the
		// service.
		prefs().edit().putInt("TRACEVISIBLE", 2).commit();
		click(mapa, R.id.buttonTrace);
		assertEquals(LoginTrace.class.getName(), next(mapa));

		login(null, "joana@blue.example", "joana123"); // Rui's friend sees him where he was traced
		// The friend's map shows the coordinates of the fix the service sent above.
		assertTrue(row(start(Mapa.class), "Rui Costa - ").getText().toString().endsWith("(-8.8, 13.25)"));
	}

	/** The names in a group of the list (0 friends, 1 the others), as shown. */
	static List<String> names(ListPeople people, int group) {
		// Builds each child view from the adapter with no convertView and reads its label, so
		// names follow the adapter's order even when the group is collapsed.
		ExpandableListView list = (ExpandableListView) people.findViewById(R.id.lp_expandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < adapter.getChildrenCount(group); c++)
			names.add(text(adapter.getChildView(group, c, false, null, list), R.id.lblListItem));
		return names;
	}

	static void tap(ListPeople people, int group, int child) {
		ExpandableListView list = (ExpandableListView) people.findViewById(R.id.lp_expandableListView);
		// Packs group and child into an expandable position and turns it into a flat position for
		// performItemClick. A null view is passed because the row may not be on screen.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** Searches the email in the search dialog; returns the error it shows. */
	String search(Dialog dialog, String email) {
		((EditText) dialog.findViewById(R.id.lp_popup_searchName)).setText(email);
		// send() waits for the lookup's answer before the error text is read.
		send(dialog.findViewById(R.id.form_ok));
		return ((TextView) dialog.findViewById(R.id.lp_popup_error)).getText().toString();
	}

	/** Leaves the list, which posts the friends; returns those the server keeps for Joana, with their colours. */
	Map<Object, Object> back(ListPeople people) {
		long since = server.lastRequest();
		people.onBackPressed();
		answered(since);
		Map<Object, Object> friends = new HashMap<Object, Object>();
		// Keeps the rows owned by user 1 and maps friend id to colour; a row with FRIEND_ID 2 and
		// COLOUR BLUE gives 2=BLUE.
		for (Map<String, Object> f : data("friends"))
			if (((Number) f.get("OWNER_ID")).intValue() == 1)
				friends.put(((Number) f.get("FRIEND_ID")).intValue(), f.get("COLOUR"));
		return friends;
	}

	@Test
	public void friends() {
		ListPeople notLoggedIn = start(ListPeople.class);
		Dialog notRegistered = ShadowDialog.getLatestDialog();
		// When not logged in, the dialog cannot be cancelled, and its OK finishes the list.
		assertFalse(shadowOf(notRegistered).isCancelable());
		notRegistered.findViewById(R.id.error_ok).performClick();
		assertTrue(notLoggedIn.isFinishing());

		login(null, "joana@blue.example", "joana123");
		ListPeople people = start(ListPeople.class);
		assertEquals("[Rui Costa] [Joana Silva, Marta Neto]", names(people, 0) + " " + names(people, 1));
		click(people, R.id.lp_searchButton);
		Dialog search = ShadowDialog.getLatestDialog();
		// A blank email, an unknown one and an existing friend each show an error and keep the
		// dialog open; a valid new friend closes it.
		assertEquals(people.getString(R.string.lp_popup_editError), search(search, " "));
		assertEquals(people.getString(R.string.lp_popup_editNotExists), search(search, "nobody@blue.example"));
		assertEquals(people.getString(R.string.lp_popup_editAlreadyExists), search(search, "rui@blue.example"));
		assertTrue(search.isShowing());
		search(search, "marta@blue.example");
		assertFalse(search.isShowing());
		assertEquals("[Rui Costa, Marta Neto] [Joana Silva]", names(people, 0) + " " + names(people, 1));
		// Leaving posts the friends, and the server keeps each one with a colour.
		assertEquals("{2=BLUE, 3=YELLOW}", back(people).toString());
	}

	@Test
	public void tenthFriendRefusedAndFreedColourReused() {
		// Eight extra users, ids 10 to 17, fill the others group so the friend limit can be
		// reached.
		for (int id = 10; id < 18; id++) {
			Map<String, Object> user = new HashMap<String, Object>();
			user.put("ROW_ID", id);
			user.put("NAME", "User " + id);
			user.put("EMAIL", "user" + id + "@blue.example");
			user.put("TRACED", 0);
			data("users").add(user);
		}
		login(null, "joana@blue.example", "joana123");
		ListPeople people = start(ListPeople.class);
		for (int i = 0; i < 9; i++)
			tap(people, 1, 1); // Marta, users 10 to 16, and user 17 as the tenth
		// The ninth tap would make a tenth friend; it is refused with the error dialog, and the
		// friends stay at nine.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.error_ok));
		assertEquals(9, names(people, 0).size());
		assertEquals("[Joana Silva, User 17]", names(people, 1).toString());
		click(people, R.id.lp_searchButton);
		search(ShadowDialog.getLatestDialog(), "user17@blue.example"); // nor by the email search
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.error_ok));
		assertEquals(9 + " [Joana Silva, User 17]", names(people, 0).size() + " " + names(people, 1));

		tap(people, 0, 0); // Rui leaves, and his BLUE is free again
		tap(people, 1, 1);
		Map<Object, Object> colours = back(people);
		// Nine friends with nine distinct colours show that no colour was given twice, and the new
		// friend took the freed BLUE.
		assertEquals(9, new HashSet<Object>(colours.values()).size());
		assertEquals("BLUE", colours.get(17));
	}
}
