/*
 * Lets the package installer read a downloaded update file through a content URI. fileFor maps the
 * URI's last path segment to a file in the external "upd" directory, falling back to the internal
 * one, and both openFile and query depend on it; insert, delete and update change nothing.
 */
package com.dalrevo.quran;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// App updater: read-only provider for the downloaded update APK so the
// package installer can open it. Serves only files from the "upd/" dirs.
// No content is ever written through this provider.
public class UpdProvider extends ContentProvider {

  @Override public boolean onCreate() { return true; }

  // Resolve a content URI to a file in external files "upd/", falling back
  // to internal files "upd/". The last path segment is stripped of
  // ".." / "/" / "\" so it stays a single leaf name inside those dirs.
  private File fileFor(Uri uri) {
    try {
      String name = uri.getLastPathSegment();
      if (name == null) return null;
      // For example "../app.apk" becomes "app.apk".
      name = name.replace("..", "").replace("/", "").replace("\\", "");
      File root1 = new File(getContext().getExternalFilesDir(null), "upd");
      File f = new File(root1, name);
      // The external directory is checked first, so a name present in both resolves to the
      // external copy.
      if (f.exists()) return f;
      File root2 = new File(getContext().getFilesDir(), "upd");
      File f2 = new File(root2, name);
      if (f2.exists()) return f2;
      return null;
    } catch (Exception e) { return null; }
  }

  // Always the APK MIME type.
  @Override public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = fileFor(uri);
    if (f == null) throw new FileNotFoundException(String.valueOf(uri));
    // The file is opened read-only whatever mode the caller asks for.
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  // Reports the OpenableColumns (display name, size) of the file.
  @Override public android.database.Cursor query(Uri uri, String[] proj, String sel,
                                                 String[] selArgs, String sort) {
    File f = fileFor(uri);
    if (f == null) return null;
    // Without a projection, only the display name and size columns are returned.
    String[] cols = (proj != null && proj.length > 0)
        ? proj
        : new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
      else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
      else row[i] = null;
    }
    c.addRow(row);
    return c;
  }

  /**
   * Write operations are ignored, returning null or zero rows.
   */
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
