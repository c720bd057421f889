/*
 * Opens a named database file from the app's database folder, read-write; lacking the create flag,
 * a missing file makes openDataBase throw.
 */
package com.lcf.android.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbOpenHelper {
	private final String path;

	public DbOpenHelper(Context context, String name) {
		path = context.getDatabasePath(name).getPath();
	}

	public SQLiteDatabase openDataBase() {
		return SQLiteDatabase.openDatabase(path, null,
				SQLiteDatabase.OPEN_READWRITE);
	}
}
