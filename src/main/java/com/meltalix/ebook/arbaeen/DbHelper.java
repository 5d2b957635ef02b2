/*
 * Opens arbaeen.db at schema version 1 and, when the file is first created, builds the five tables
 * and fills them from the raw book resource. Calling open asks for the writable database, and that
 * call runs onCreate if the file does not exist yet. The resource is one JSON object: each key is
 * a table name and each value is an array of row objects, whose keys are used as column names.
 */
package com.meltalix.ebook.arbaeen;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local database: created on first open with the book's shipped rows (res/raw/book.json, a
 * table name to its rows).
 */
public class DbHelper extends SQLiteOpenHelper {
	/**
	 * The context is kept so that onCreate can read the raw resource through it.
	 */
	public DbHelper(Context context) {
		super(context, "arbaeen.db", null, 1);
		this.context = context;
	}

	private final Context context;

	public SQLiteDatabase open() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table tbl_posts (id integer primary key autoincrement, title text, img text, date text, content text,"
				+ " categoryId integer default 0, onlineId integer default 0, type integer default 0, subtype integer default 0,"
				+ " lastVisited integer default 0, visited integer default 0, allowToSurfOnline integer default 1,"
				+ " faved integer default 0, favedTime integer default 0)");
		db.execSQL("create table tbl_category (id integer primary key, title text, sort integer default 0,"
				+ " storable integer default 0, parent integer default 0, template integer default 1)");
		db.execSQL("create table tbl_post_file (id integer primary key autoincrement, postId integer, onlineId integer,"
				+ " title text, type integer default 0, fileIndex integer default 0, address text, size integer default 0)");
		db.execSQL("create table tbl_downloads (id integer primary key autoincrement, postId integer, fileTitle text,"
				+ " type integer default 0, url text, totalSize integer default 0, downloaded integer default 0,"
				+ " status integer default 0, fileDir text)");
		db.execSQL("create table tbl_params (id integer primary key autoincrement, refrence text, foreignKey integer,"
				+ " key text, title text, value text)");
		try {
			InputStream in = context.getResources().openRawResource(R.raw.book);
			// With "\\A" as the delimiter, Scanner returns the whole stream as a single token. An
			// empty resource makes next throw, and that ends in the IllegalStateException below.
			JSONObject book = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			for (Iterator<String> tables = book.keys(); tables.hasNext();) {
				String table = tables.next();
				JSONArray rows = book.getJSONArray(table);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ContentValues values = new ContentValues();
					for (Iterator<String> columns = row.keys(); columns.hasNext();) {
						String column = columns.next();
						// Every value is stored as a string. SQLite's integer affinity turns
						// numeric text into a number, so "4" written to categoryId is stored as 4.
						values.put(column, row.getString(column));
					}
					db.insert(table, null, values);
				}
			}
		} catch (Exception e) {
			// Throwing here aborts onCreate. SQLiteOpenHelper runs onCreate inside a transaction,
			// so none of the tables are committed and the next open starts again from an empty
			// file.
			throw new IllegalStateException("the book's data can't be read", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far: there is nothing to upgrade from.
	}
}
