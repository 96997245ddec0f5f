/*
 * Runs one chosen activity and dumps what it shows, printing the visible texts and saving a PNG,
 * without asserting anything.
 */
package pt.aldalor.Blue2015;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the activity that -Dactivity= names (MainActivity by default) against the
 * back-office stand-in, then prints the window's visible texts and writes
 * target/screens/<Activity>.png. Run with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		// A fully qualified name is tried first, then the app's package; a class that isn't an
		// Activity makes asSubclass throw ClassCastException.
		String name = System.getProperty("activity", "MainActivity");
		Class<? extends Activity> type;
		try {
			type = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			type = Class.forName("pt.aldalor.Blue2015." + name).asSubclass(Activity.class);
		}
		Activity activity = Robolectric.buildActivity(type).setup().get();
		idle(20000);
		View root = activity.getWindow().getDecorView();
		print(root);
		File png = new File("target/screens/" + type.getSimpleName() + ".png");
		// Creates target/screens if it is missing.
		png.getParentFile().mkdirs();
		// Sized to the decor view as laid out; the NATIVE graphics mode set on the class is what
		// renders real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// Skips hidden subtrees and empty texts, and prints the other texts depth first, one per
		// line.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
