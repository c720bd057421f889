/*
 * Holds one database handle in a public field, with no behaviour of its own.
 */
package com.lcf.android.engine;

import android.database.sqlite.SQLiteDatabase;

public class SQLite {
	public SQLiteDatabase db;
}
