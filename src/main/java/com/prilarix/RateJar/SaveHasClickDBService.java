/*
 * Records package names in a separate SQLite file, SaveHasClick.db. saveAppnameTxt adds a name
 * only when it is not already stored, so calls through this class keep each name at most once.
 * hasExist checks for one name, and getDBCounts counts the stored rows. Each method opens the
 * database through a fresh helper and closes it before returning.
 */
package com.prilarix.RateJar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *@description : 记录已点击过的包名
 */
public class SaveHasClickDBService extends SQLiteOpenHelper{
	private static final String DATABASE_NAME="SaveHasClick.db";
	
	private SaveHasClickDBService mDBService;
	public SaveHasClickDBService(Context context) 
	{
		// The version is fixed at 8 and onUpgrade is empty, so the table keeps the shape onCreate
		// gave it.
		this(context, DATABASE_NAME, null, 8);
	}


    public SaveHasClickDBService(Context context, String name, SQLiteDatabase.CursorFactory factory,
                     int version) 
    {      
        super(context, name, factory, version);
    }


	public void onCreate(SQLiteDatabase db)
	{
   	 
    	String table=" CREATE TABLE [myCachetable] (" +         
		"[id] INTEGER PRIMARY KEY AUTOINCREMENT," +
		"[PackageName] TEXT"+
		")";
    	db.execSQL(table); 
	}

		
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
		
	}


	
   /**
    * Returns early when the name is already stored, otherwise inserts it. Nothing is caught here,
    * so database errors reach the caller.
    */
   public void saveAppnameTxt(String PackageName,Context c)
   {
   	
   	Cursor cursor;
   	String sql;
   	sql="SELECT * FROM myCachetable where PackageName=?";

   	mDBService= new SaveHasClickDBService(c);
   	cursor = mDBService.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(PackageName)});
	
	 
   		if (cursor != null)  
   		{  	
   			if(cursor.moveToFirst())
   			{
   				cursor.close();
   				mDBService.close();
   				return;
   			}
   			cursor.close();
   		}
   		sql="INSERT INTO myCachetable(id,PackageName) values(null,?)";
   		SQLiteDatabase db = mDBService.getWritableDatabase(); 
   		db.execSQL(sql,new Object[]{  
   				PackageName 
       		});  		
       		
   			db.close();  
 }
  /**
   * True only if a row with exactly this package name exists.
   */
  public boolean hasExist(String PackageName,Context c)
  {
  	Cursor cursor;
	String sql;
	sql="SELECT * FROM myCachetable where PackageName=?";

	mDBService= new SaveHasClickDBService(c);
	cursor = mDBService.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(PackageName)});
	
	 
		if (cursor != null)  
		{  	
			if(cursor.moveToFirst())
			{
				cursor.close();
				mDBService.close();
				return true;
			}
			cursor.close();
		}
		mDBService.close();
		return false;
	}
  /**
   * 获取数据库中的记录数
   */
  public int getDBCounts(Context c)
  {
  	// Counts by loading every row and reading the cursor's count; an empty table fails moveToFirst
  	// and gives 0.
  	Cursor cursor;
   	String sql;
   	sql="SELECT * FROM myCachetable";

   	mDBService= new SaveHasClickDBService(c);
   	cursor = mDBService.getReadableDatabase().rawQuery(sql, null);
	
	 
   		if (cursor != null)  
   		{  	
   			if(cursor.moveToFirst())
   			{
   				int count = cursor.getCount();
   				cursor.close();
   				mDBService.close();
   				return count;
   			}
   			cursor.close();
   		}
   		mDBService.close();
   		return 0;
  }

}
