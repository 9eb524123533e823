/*
 * SQLite store of package names in table mylockpg of LockpackageName.db, schema version 8. Each
 * method opens a new helper on the given context and runs its query with PackageName as a bound
 * parameter. saveAppnameTxt looks the name up first and inserts only when it is absent, so
 * repeated saves of one name add one row.
 */
package com.prilarix.RateJar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class pgDBService extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "LockpackageName.db";
	/**
	 * Replaced by a fresh helper in every method, so queries never run on this instance's own
	 * connection.
	 */
	private pgDBService mDBService;
	public pgDBService(Context context) {
		// Raising the version calls onUpgrade, which leaves the schema as it is.
		super(context, DATABASE_NAME, null, 8);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE [mylockpg]([id] INTEGER PRIMARY KEY AUTOINCREMENT,[PackageName] TEXT)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void saveAppnameTxt(String pg, Context c) 
	{
		String sql = "SELECT * FROM mylockpg where PackageName=?";
		mDBService = new pgDBService(c);
		SQLiteDatabase db2 = mDBService.getReadableDatabase();
		// String.valueOf turns a null name into the text "null", which is then matched as a
		// string.
		Cursor cursor =db2.rawQuery(sql,new String[] { String.valueOf(pg) });
		if(cursor!=null && cursor.moveToFirst())
		{
			// The name is already stored, so nothing is written.
			cursor.close();
			mDBService.close();
			return;
		}
		else
		{
			if (cursor != null) cursor.close();
			SQLiteDatabase db = mDBService.getWritableDatabase();
			// A null id lets AUTOINCREMENT assign the next key.
			db.execSQL(
					"INSERT INTO mylockpg(id,PackageName) values(null,?)",
					new Object[] { pg });
			db.close();
		}
		

	}
	public void DelnameTxt(Context c) 
	{
		mDBService = new pgDBService(c);
		SQLiteDatabase db = mDBService.getWritableDatabase();
		// Removes every row but keeps the table.
		db.execSQL("DELETE FROM mylockpg");
		db.close();
	}

	public boolean hasExist(String Pagename, Context c) {
		String sql = "SELECT * FROM mylockpg where PackageName=?";
		mDBService = new pgDBService(c);
		SQLiteDatabase db2 = mDBService.getReadableDatabase();
		Cursor cursor =db2.rawQuery(sql,new String[] { String.valueOf(Pagename) });
		if(cursor!=null && cursor.moveToFirst())
		{
			cursor.close();
			mDBService.close();
			return true;
		}
		if (cursor != null) cursor.close();
		mDBService.close();
		return false;
	}
	public int getDBCounts(Context c) {
		mDBService = new pgDBService(c);
		SQLiteDatabase db2 = mDBService.getReadableDatabase();
		Cursor cursor =db2.rawQuery("SELECT * FROM mylockpg",null);
		if(cursor!=null && cursor.moveToFirst())
		{
			// The count is read only after moveToFirst succeeds; an empty table falls through to
			// 0.
			int count = cursor.getCount();
			cursor.close();
			mDBService.close();
			return count;
		}
		if (cursor != null) cursor.close();
		mDBService.close();
		return 0;
	}

}
