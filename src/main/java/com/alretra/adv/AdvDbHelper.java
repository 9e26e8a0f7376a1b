/*
 * Creates the SQLite file ddyAdv.db holding one AdvImageList table of text columns per ad: times,
 * id, type, position, icon, description, URLs and a local image path. DdyAdvView reads this table
 * back in id order.
 */
package com.alretra.adv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AdvDbHelper extends SQLiteOpenHelper {
	/**
	 * Passed as the schema version; raising it calls onUpgrade, which leaves the existing table as
	 * it is.
	 */
	private static int DB_VERSION = 1;

	public AdvDbHelper(Context context) {
		super(context, "ddyAdv.db", null, DB_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// The autoincrement id keeps rows in insertion order, which the reader relies on with its
		// "id asc" sort.
		String sql = "CREATE TABLE IF NOT EXISTS AdvImageList (id integer primary key autoincrement,adtime varchar(100), "
				+ "adplaytime varchar(100), ad_id varchar(100),adtype varchar(100),adpos varchar(100),adicon varchar(100),"
				+ "addesc varchar(100),adimg_url varchar(100),adres_url varchar(100),ImagePath varchar(100))";

		db.execSQL(sql);// 创建表格
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
