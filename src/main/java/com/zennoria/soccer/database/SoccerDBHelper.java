/*
 * Creates the local SQLite database that stores favourite and hidden tournaments, URLs that
 * returned 404, and key/value settings. Creation runs the statements in DATABASE_CREATE in order,
 * and an upgrade from any older version runs the same statements. Each drop-and-create pair
 * therefore rebuilds its table from empty, and all stored rows are lost.
 */
package com.zennoria.soccer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SoccerDBHelper extends SQLiteOpenHelper {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PRIO = "prio";
	public static final String TABLE_CONFIG = "configuraciones";
	public static final String COLUMN_VALUE = "value";
	public static final String TABLE_404 = "url_404";
	public static final String COLUMN_URL = "url";
	public static final String TABLE_OCT = "torneos_ocultos";
	public static final String TABLE_FVT = "torneos_favoritos";
	/**
	 * Index of the first statement that onCreate runs; zero runs all of them.
	 */
	private static final int DATABASE_CREATE_START = 0;
	/**
	 * Each table's drop comes before its create, so the list can run on a database that already
	 * has these tables, as onUpgrade does. Favourites default to priority 9999; hidden entries
	 * allow a null priority.
	 */
	private static final String[] DATABASE_CREATE = {
		"drop table if exists " + TABLE_FVT + ";",
		"create table " + TABLE_FVT +
			"(" + COLUMN_ID + " integer primary key, " +
			COLUMN_PRIO + " integer default 9999 not null " +
			" ); ",
		"drop table if exists " + TABLE_OCT + ";",
		"create table " + TABLE_OCT +
			"(" + COLUMN_ID + " integer primary key, " +
			COLUMN_PRIO + " integer " +
			" ); ",
		"drop table if exists " + TABLE_404 + ";",
		"create table " + TABLE_404 + "(" + COLUMN_URL + " char(250) primary key not null" + ");",
		"drop table if exists " + TABLE_CONFIG + ";",
		"create table " + TABLE_CONFIG + "(" + COLUMN_ID + " varchar(40) primary key, " +
			COLUMN_VALUE + " text" +
			");" };
	private static final String DATABASE_NAME = "footballws.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which wipes every table.
	 */
	private static final int DATABASE_VERSION = 20;

	public SoccerDBHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		for (int i = DATABASE_CREATE_START; i < DATABASE_CREATE.length; i++) {
			database.execSQL(DATABASE_CREATE[i]);
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.w(SoccerDBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
			+ ", which will destroy all old data");
		onCreate(db);
	}
}
