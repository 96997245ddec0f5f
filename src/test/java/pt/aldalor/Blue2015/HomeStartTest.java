/*
 * Starts MainActivity through Robolectric's full lifecycle and checks that the fragment in
 * layout_main is a visible Menu. It then checks that the cover gallery's adapter gives position 1
 * the same title whether it inflates a fresh view or rebinds a recycled one.
 */
package pt.aldalor.Blue2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app starts on MainActivity with the Menu fragment on screen. */
public class HomeStartTest extends AppTest {

	@Test
	public void startShowsTheMenu() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle(20000);
		Fragment shown = main.get().getSupportFragmentManager().findFragmentById(R.id.layout_main);
		assertTrue(shown instanceof Menu);
		assertTrue(shown.isVisible() && shown.getView().isShown());

		main.pause().resume(); // the menu reads the synced covers
		Gallery covers = (Gallery) main.get().findViewById(R.id.fancyCoverFlow);
		Adapter adapter = covers.getAdapter();
		// Passing the position-0 view as convertView drives the adapter's recycling path. The
		// assertion then needs the rebound title to equal a freshly inflated one, so stale text
		// left from position 0 would fail it.
		View recycled = adapter.getView(1, adapter.getView(0, null, covers), covers);
		assertEquals(((TextView) adapter.getView(1, null, covers).findViewById(R.id.text_title)).getText().toString(), ((TextView) recycled.findViewById(R.id.text_title)).getText().toString());
		// Ending with pause, stop and destroy takes the activity through its whole lifecycle
		// before the test returns.
		main.pause().stop().destroy();
	}
}
