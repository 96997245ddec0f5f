package pt.aldalor.Blue2015.news;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import pt.aldalor.Blue2015.R;

/**
 * Shows one image whole, with a title. fileLink is a file name inside the app's files directory.
 */
public class ImageZoomDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_detail);
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.image_zoom_title)).setText(bundle.getString("titleBar"));
		File file = new File(getFilesDir(), bundle.getString("fileLink"));
		((ImageView) findViewById(R.id.image_zoom_image)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}
}
