package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemPublicity;

/**
 * The home screen's banners, push registration and new-version check, against the stand-in.
 * The data's banners: 31 (first, red, weight 3) and 32 (green, weight 1). A pause and a resume make one
 * banner tick at once (the new timer's first run has no delay), so only the 5 s period itself is waited for.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("unchecked")
public class BannersTest extends AppTest {

	/**
	 * These are the colours of the two banner images, compared by red and green only in shows().
	 */
	private static final int RED = Color.parseColor("#e74c3c"), GREEN = Color.parseColor("#27ae60");

	/**
	 * The controller of the activity under test, destroyed after each test if one was started.
	 */
	private ActivityController<MainActivity> main;

	@After
	public void destroy() {
		if (main != null)
			main.pause().stop().destroy();
	}

	@Test
	public void resumeAfterFirstSyncShowsBannersOnTheTimer() {
		// With a weight of 1 on banner 31, red is shown for a single tick and green follows on the
		// next.
		banner(31).put("PUB_WEIGHT", 1);
		start();
		long resumed = System.currentTimeMillis();
		main.pause().resume();
		assertTrue(shows(RED, 3000));
		assertEquals(Arrays.asList("1", "0"), prints());
		// The window runs to 4.5 s after the resume, minus the time already spent, and green must
		// not appear before the 5 s period has passed.
		assertFalse(shows(GREEN, 4500 - (System.currentTimeMillis() - resumed)));
		assertTrue(shows(GREEN, 3000));
		long period = System.currentTimeMillis() - resumed;
		// The period must be at least 5 s, with up to 2 s allowed for scheduling and polling.
		assertTrue(period + " ms", period >= 5000 && period < 7000);
		assertEquals(Arrays.asList("1", "1"), prints());
	}

	@Test
	public void bannerOfWeightThreeStaysForThreeTicks() {
		start();
		// With weights 3 and 1, ticks 1 to 3 show red, tick 4 shows green, and tick 5 is red
		// again. That gives 4 prints for banner 31 and 1 for banner 32.
		for (int tick = 1; tick <= 5; tick++)
			assertTrue("tick " + tick, tick(tick) && shows(tick == 4 ? GREEN : RED, 3000));
		assertEquals(Arrays.asList("4", "1"), prints());
	}

	@Test
	public void tapCountsAClickAndOpensTheUrl() {
		start();
		assertTrue(tick(1) && shows(RED, 3000));
		// Earlier intents are cleared, so the next started activity is the one the click opened.
		shadowOf(main.get()).clearNextStartedActivities();
		main.get().findViewById(R.id.mainActivityBanner).performClick();
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://sponsor-one.example", opened.getDataString());
		// The tap also stores a click count of 1 for the first banner in the database.
		assertEquals("1", publicity().get(0).getNumberOfClicks());
	}

	@Test
	public void noBannerStoredStartsNoTimer() {
		// The server sends no adverts, so nothing is stored locally.
		server.data().put("publicity", new ArrayList<Object>());
		start();
		main.pause().resume();
		idle(1500);
		// Reflection shows that the timer field was never set, and the button has no image.
		assertNull(ReflectionHelpers.getField(main.get(), "timerProgressBarPub"));
		assertNull(((ImageButton) main.get().findViewById(R.id.mainActivityBanner)).getDrawable());
	}

	@Test
	public void registrationIdIsKeptPerAppVersion() {
		// The registration id starts with the package name and is stored together with app version
		// 1.
		SharedPreferences preferences = start().getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		String first = preferences.getString("registration_id", null);
		assertTrue(first, first.startsWith("pt.aldalor.Blue2015:"));
		assertEquals(1, preferences.getInt("appVersion", 0));
		restart();
		assertEquals(first, preferences.getString("registration_id", null));
		// Setting the stored version back to 0 makes the next start register again, with a new id
		// and version 1.
		preferences.edit().putInt("appVersion", 0).commit();
		restart();
		assertNotEquals(first, preferences.getString("registration_id", null));
		assertEquals(1, preferences.getInt("appVersion", 0));
	}

	@Test
	public void loginWithRegistrationIdStoredGivesTheServerTheCode() {
		String id = start().getSharedPreferences("MKMakinas", Context.MODE_PRIVATE).getString("registration_id", null);
		((List<Map<String, Object>>) server.data().get("users")).get(0).put("PASS", "joana+1&2");
		login();
		List<Object> codes = (List<Object>) server.data().get("codes");
		// Polls for up to 10 s until the login has posted a code row.
		for (long end = System.currentTimeMillis() + 10000; codes.isEmpty() && System.currentTimeMillis() < end;)
			idle(100); // the server may have been quiet for a second already, so idle(max) alone could end at once
		Map<String, Object> code = (Map<String, Object>) codes.get(0);
		assertEquals("1", String.valueOf(code.get("USER_ID")));
		assertEquals(id, code.get("CODE"));
		assertEquals("android", code.get("PLATFORM"));

		server.data().put("codes", null); // the code lookup fails after the login has succeeded
		// The latest dialog is kept so the test can show that no new one appears when the code
		// lookup fails.
		Dialog before = ShadowDialog.getLatestDialog();
		Login login = login();
		idle(5000);
		// The login still finishes, and no error dialog is shown.
		assertTrue(login.isFinishing());
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	private Login login() {
		// setup() runs create, start and resume, so the button can be clicked at once.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText("joana@blue.example");
		((EditText) login.findViewById(R.id.login_password)).setText("joana+1&2");
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	@Test
	public void startsWithTheVersionCheckAndGoesOn() {
		// With AQuery debug on, the market request is logged under the "AQuery" tag, which is what
		// the loop below looks for.
		AQUtility.setDebug(true);
		MainActivity activity = start(); // nothing thrown out of onCreate
		AQUtility.setDebug(false);
		assertNull(shadowOf(activity).getNextStartedActivity()); // no error mail from checkNewVersion
		boolean asked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AQuery"))
			asked |= item.msg.contains("androidquery.appspot.com/api/market?app=pt.aldalor.Blue2015");
		assertTrue(asked);
		// Once the version check is done, the menu fragment fills layout_main.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof Menu);
	}

	/** Starts MainActivity and lets what it sends to the server end (first sync, registration). */
	private MainActivity start() {
		long before = server.lastRequest();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits at most 250 × 20 ms = 5 s for the first request, then up to 20 s for the traffic
		// to stop.
		for (int i = 0; i < 250 && server.lastRequest() == before; i++)
			sleep(); // until the app's first request (its ping) is in, or idle(max) could end at once
		idle(20000);
		return main.get();
	}

	private void restart() {
		main.pause().stop().destroy();
		start();
	}

	private Map<String, Object> banner(int id) {
		for (Object row : (List<Object>) server.data().get("publicity"))
			if (((Map<String, Object>) row).get("ROW_ID").toString().equals(String.valueOf(id)))
				return (Map<String, Object>) row;
		return null;
	}

	/**
	 * Each call opens a new helper, so it reads what the activity has stored by that point.
	 */
	private static List<ItemPublicity> publicity() {
		BDHelper db = new BDHelper(RuntimeEnvironment.getApplication());
		List<ItemPublicity> list = db.getPublicity();
		db.closeDB();
		return list;
	}

	/**
	 * The counts come in the order getPublicity returns the rows, which the assertions read as
	 * banner 31 and then banner 32.
	 */
	private static List<String> prints() {
		List<String> prints = new ArrayList<String>();
		for (ItemPublicity item : publicity())
			prints.add(item.getNumberOfPrints());
		return prints;
	}

	/** Pauses and resumes: the new timer's first run, at once, is a tick; true once it has printed the nth banner. */
	private boolean tick(int n) {
		main.pause().resume();
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			// The prints of all banners are added up. For example, after three ticks on red the
			// total is 3 + 0 = 3. A total that passes n never matches, and the method returns
			// false after 3 s.
			int printed = 0;
			for (String prints : prints())
				printed += Integer.parseInt(prints);
			if (printed == n)
				return true;
			sleep();
		}
		return false;
	}

	/** Whether the banner comes to show an image of that colour within the time given. */
	private boolean shows(int colour, long millis) {
		ImageButton banner = (ImageButton) main.get().findViewById(R.id.mainActivityBanner);
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Drawable drawable = banner.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				// Blue is ignored. The red and green of #e74c3c are 231 and 76, and those of
				// #27ae60 are 39 and 174, so the two colours differ by 192 + 98 = 290, far above
				// the threshold of 24.
				if (Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour)) < 24)
					return true;
			}
			sleep();
		}
		return false;
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, so the test fails instead of polling on.
			throw new RuntimeException(e);
		}
	}
}
