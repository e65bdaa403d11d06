/*
 * Creates the SQLite database pig.db at schema version 1; the first open runs onCreate, which
 * makes a notice table pairing autoincrement row ids with an integer noticeid.
 */
package com.cyneno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PigOpenHelper extends SQLiteOpenHelper {
	public PigOpenHelper(Context context) {
		super(context, "pig.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//建表
		db.execSQL("create table notice(" +
					"_id integer primary key autoincrement, noticeid integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
