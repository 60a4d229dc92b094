/*
 * Shows the bitmap the editor last rendered, which is read from the PhotoEditor singleton when the
 * screen is created. The menu writes that bitmap to a PNG file through writePng. Save then asks
 * the media scanner to index the file. Share instead turns a temporary file into a content URI and
 * offers it to a chooser. Both actions stop quietly when writePng returns null.
 */
package com.fenmeto.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the edited picture and saves it to the gallery or shares it with other apps.
 */
public class PublishActivity extends BaseActivity {
	private static final String TAG = PublishActivity.class.getName();
	/**
	 * Passed to FileProvider.getUriForFile when sharing, and visible in the package.
	 */
	static final String FILE_PROVIDER_AUTHORITY = "com.fenmeto.photo.fileprovider";

	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Null when the editor had no background yet; the screen then stays empty.
		mBitmap = PhotoEditor.instance().getEditedBitmap();
		((ImageView) findViewById(R.id.imageView)).setImageBitmap(mBitmap);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_publish, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save) {
			// When writePng returns null, no broadcast is sent, yet the item still counts as
			// handled.
			File file = writePng(Storage.getOutputMediaFile(1, getString(R.string.app_name)));
			if (file != null) {
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(file));
				// The scan broadcast makes the new file show up in gallery apps without waiting
				// for a full media scan.
				sendBroadcast(mediaScanIntent);
			}
		} else if (id == R.id.action_share) {
			File file = writePng(Storage.getSharedTempFile(this, 1, "photo.png"));
			if (file != null) {
				// Share sends a content URI, not the file path. The read-grant flag lets the
				// chosen app open it without storage permission.
				Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/png");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
			}
		} else if (id == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Every handled branch, including those where writing failed, reports the item as
		// consumed.
		return true;
	}

	/**
	 * Returns the file once the picture is written to it, or null when there is no picture or no
	 * file.
	 */
	private File writePng(File file) {
		if (mBitmap == null || file == null) {
			return null;
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return file;
		} catch (IOException e) {
			Log.d(TAG, "failed to write " + file + ": " + e);
			return null;
		}
	}
}
