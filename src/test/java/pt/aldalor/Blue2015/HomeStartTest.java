package pt.aldalor.Blue2015;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Issue 2: the app starts on MainActivity with the Menu fragment on screen. */
public class HomeStartTest extends AppTest {

	@Test
	public void startShowsTheMenu() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle(20000);
		Fragment shown = main.get().getSupportFragmentManager().findFragmentById(R.id.layout_main);
		assertTrue(shown instanceof Menu);
		assertTrue(shown.isVisible() && shown.getView().isShown());
		main.pause().stop().destroy();
	}
}
