// Stands in for the device's MediaStore provider (authority "media"), which Robolectric lacks: an insert makes a file
// under the public directory that RELATIVE_PATH names (e.g. Music), which an output stream of its uri writes, as on a
// device.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostMediaStore extends ContentProvider {
	/** The files inserted, in order; a row's id is its index. */
	public final List<File> files = new CopyOnWriteArrayList<>();

	public static HostMediaStore install() {
		return Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		dir.mkdirs();
		File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		files.add(file);
		Uri row = ContentUris.withAppendedId(uri, files.size() - 1);
		shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
			try {
				return new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		return row;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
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
