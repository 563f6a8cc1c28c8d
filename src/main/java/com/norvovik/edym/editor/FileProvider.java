/*
 * A read-only content provider that maps content URIs onto local files by their path.
 * buildContentUri turns a file URI into one for this provider, and query, getType and openFile
 * each resolve the URI path back to a canonical File on their own. No state is kept between calls.
 * query reports the file name and size, getType guesses a MIME type from the file name, and
 * openFile opens the file for reading only, while every write method throws.
 */
package com.norvovik.edym.editor;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.norvovik.edym.FileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides {@link java.io.File} instances referenced by {@link android.content.ContentResolver}
 * semantics - including providing file metadata via a {@link android.database.Cursor}.
 */
public class FileProvider extends ContentProvider {

	/**
	 * Columns reported when query is given a null projection.
	 */
	private static final String[] defaultProjection = new String[]{
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE};

	public static Uri buildContentUri(Uri fileUri) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority("com.norvovik.edym.fileprovider")
			.path(fileUri.getPath())
			.build();
	}

	/**
	 * Canonicalizing resolves "." and ".." segments and symlinks. The checked IOException is
	 * rethrown as an unchecked IllegalArgumentException.
	 */
	private static File resolveCanonicalFile(Uri uri) {
		File file = new File(uri.getPath());
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = resolveCanonicalFile(uri);
		if (projection == null) {
			projection = defaultProjection;
		}

		List<String> columns = new ArrayList<>(projection.length);
		List<Object> values = new ArrayList<>(projection.length);

		for (String column : projection) {
			Object value;

			switch (column) {
				case OpenableColumns.DISPLAY_NAME:
					value = file.getName();
					break;
				// File.length() returns 0 for a missing file, so the row is still filled.
				case OpenableColumns.SIZE:
					value = file.length();
					break;
				// Skipping unknown names means the cursor can have fewer columns than requested,
				// or none.
				default:
					// Unsupported columns are omitted
					continue;
			}

			columns.add(column);
			values.add(value);
		}

		// The cursor always holds exactly one row, even when the file does not exist.
		MatrixCursor matrixCursor = new MatrixCursor(columns.toArray(new String[columns.size()]), 1);
		matrixCursor.addRow(values);
		return matrixCursor;
	}

	@Override
	public String getType(Uri uri) {
		File file = resolveCanonicalFile(uri);
		FileType fileType = FileType.fromFileName(file.getName());

		// Names that FileType does not recognise fall back to the generic binary type.
		if (fileType == null) {
			return "application/octet-stream";
		} else {
			return fileType.primaryMimeType;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("This provider is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("This provider is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("This provider is read-only");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The path is resolved before the mode check, so a bad path fails with
		// IllegalArgumentException first.
		File file = resolveCanonicalFile(uri);
		// Only the exact mode "r" passes, so "rw", "w" and "wt" are all refused.
		if (!mode.equals("r")) {
			throw new FileNotFoundException("Files can only be opened in read-only mode");
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}
}
