/*
 * Stand-in for the phone's media provider, registered under the authority "media". It indexes the
 * pictures under the external DCIM and Pictures folders into an in-memory SQLite table on every
 * query, answers queries with the caller's projection, selection and order, and serves each
 * picture's file for content://media/external/images/media/<id>. A thumbnail request (a typed
 * open with a size) gets what the media store of the app's Android versions kept: a scaled copy
 * without the EXIF orientation, which the table's orientation column tells instead.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// The table has far fewer columns than the phone's images table, so a projection or
		// selection naming another column, such as mime_type or _display_name, fails with an
		// SQLite error.
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
				+ " bucket_id TEXT, bucket_display_name TEXT, orientation INTEGER,"
				+ " date_modified INTEGER, datetaken INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Unlike the phone's media store, which scans in the background, this rescans both folders
		// on every query and ignores the uri, so every content uri reads the same images table.
		index(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		index(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		// Wrapped in parentheses as the phone's provider does, so that a selection may close its
		// own and carry a GROUP BY.
		return db.query("images", projection, selection == null ? null : "(" + selection + ")",
				selectionArgs, null, null, sortOrder);
	}

	private void index(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				index(child);
			}
		} else if (file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png)")) {
			File folder = file.getParentFile();
			ContentValues values = new ContentValues();
			values.put("_data", file.getPath());
			db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			values.put("bucket_id", String.valueOf(folder.getPath().toLowerCase(Locale.ROOT).hashCode()));
			values.put("bucket_display_name", folder.getName());
			values.put("orientation", orientation(file));
			values.put("date_modified", file.lastModified() / 1000);
			values.put("datetaken", file.lastModified());
			db.update("images", values, "_data=?", new String[] {file.getPath()});
		}
	}

	private static int orientation(File file) {
		try {
			switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private File file(Uri uri) throws FileNotFoundException {
		Cursor cursor = db.query("images", new String[] {"_data"}, "_id=?",
				new String[] {uri.getLastPathSegment()}, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return new File(cursor.getString(0));
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		try {
			return file(uri).getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored: the file always opens read-only, whereas the phone's provider can
		// also open it for writing.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
			throws FileNotFoundException {
		Point size = opts == null ? null : opts.<Point>getParcelable(ContentResolver.EXTRA_SIZE);
		if (size == null) {
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
		}
		String path = file(uri).getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / size.x, options.outHeight / size.y));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		File thumbnail = new File(getContext().getCacheDir(), "thumbnail-" + uri.getLastPathSegment() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(thumbnail);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY),
				0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert, delete and update change nothing here, unlike the phone's provider.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
