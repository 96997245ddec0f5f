package pt.aldalor.Blue2015;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import backoffice.BackOfficeServer;

/**
 * Runs each test against a fresh back-office stand-in server, which the proxy setting puts in
 * front of every plain-HTTP host that the app names.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

	protected BackOfficeServer server;

	@Before
	public void startServer() {
		server = BackOfficeServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the app's requests are answered: until the server has had no
	 * request for a second, counted from this call so that a request still on its way counts, and
	 * the looper is idle, or at most maxMillis.
	 */
	protected void idle(long maxMillis) {
		long start = System.currentTimeMillis();
		long end = start + maxMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() - Math.max(start, server.lastRequest()) > 1000 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
