/*
 * Launches the camera once, keeps the bitmap it returns, and shows it. A tap on share writes that
 * bitmap as a JPEG to the external cache and hands the file to a send chooser. The photo field is
 * the only state shared between the result callback and the share step.
 */
package pt.aldalor.Blue2015.foto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pt.aldalor.Blue2015.R;

/**
 * Selfies: takes a photo with the camera app, shows it, and shares it through a chooser. The photo
 * is the camera's thumbnail (the "data" extra of its result).
 */
public class FotoActivity extends Activity {

	private static final int TAKE_PHOTO = 1;
	private Bitmap photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foto_activity);
		// The camera is launched only on a fresh start, so an activity rebuilt with saved state
		// does not open it again.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The photo is only replaced on an OK result that carries data. On a cancel it keeps its
		// old value, which is null unless an earlier result set it.
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null)
			photo = (Bitmap) data.getParcelableExtra("data");
		// No photo taken: nothing to show or share.
		if (photo == null) {
			finish();
			return;
		}
		((ImageView) findViewById(R.id.foto_image)).setImageBitmap(photo);
		findViewById(R.id.foto_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private void share() {
		try {
			// The file name is fixed, so each share overwrites the file from the last one.
			File file = new File(getExternalCacheDir(), "foto.jpg");
			OutputStream out = new FileOutputStream(file);
			// JPEG at quality 90 out of 100.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/*");
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(i, getString(R.string.foto_share)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
