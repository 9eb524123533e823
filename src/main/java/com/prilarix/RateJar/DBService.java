/*
 * Keeps one SQLite table of promoted apps, each row keyed by the integer idex and holding an icon
 * blob, two names and a package name. Every public method builds a fresh helper into mDBService
 * and works through it. The version comes either from the "CountSave" preferences (key
 * "VERSIONCount", default "8") or from a string argument. savePhoto and saveAppnameTxt each look
 * up idex first and then update or insert, so the icon and the names for one idex can arrive in
 * either order and end up on the same row. getRes reads rows back as maps for display, filtered by
 * the stored "imgCount" and optionally by the running app's own package.
 */
package com.prilarix.RateJar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *@description :数据库服务
 */
public class DBService extends SQLiteOpenHelper{
	/**
	 * File name used by the version-only constructor; every method here opens this same file.
	 */
	private static final String DATABASE_NAME="RateJar.db";
	
	/**
	 * Reassigned to a new helper by each public method before use, so it carries nothing from one
	 * call to the next.
	 */
	DBService mDBService;
	/**
	 * SQLiteOpenHelper requires a version of at least 1; callers pass the number parsed from
	 * VERSIONCount.
	 */
	public DBService(Context context, int version) 
	{
		this(context, DATABASE_NAME, null, version);
	}


    public DBService(Context context, String name, SQLiteDatabase.CursorFactory factory,
                     int version) 
    {      
        super(context, name, factory, version);
    }


	public void onCreate(SQLiteDatabase db)
	{
   	 
    	// idex is not declared unique, so the save methods select by idex before writing to keep
    	// one row per idex.
    	String table=" CREATE TABLE [RateJartable] (" +         
		"[id] INTEGER PRIMARY KEY AUTOINCREMENT," +
		"[photo] BINARY,"+
		"[Name] TEXT,"+
    
				"[enName] TEXT,"+
		
				"[PackageName] TEXT,"+
				"[idex] INTEGER"+
		")";
    	db.execSQL(table); 
	}

		
	/**
	 * Empty, so a higher version number opens the existing file without changing the table or its
	 * rows.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
		
	}


	


	   //更新或则插入数据  
    public void savePhoto(InputStream is,Context c,int idex)
    {
    	// Reads the whole stream into memory in 1 KB chunks, then writes the bytes to the photo
    	// column of the idex row. It updates an existing row, or inserts one holding only photo
    	// and idex. Exceptions inside the try are printed and swallowed, so the caller cannot tell
    	// whether the write happened.
    	SharedPreferences sharedPrefereEncss = c.getSharedPreferences("CountSave", Context.MODE_PRIVATE);
    	String VERSIONCount=sharedPrefereEncss.getString("VERSIONCount", "8");
    	mDBService= new DBService(c,Integer.valueOf(VERSIONCount));
    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
    	byte[] buffer = new byte[1024];  
    	int len = 0;  
    
    	String sql;
    	try {
    		// read returns -1 only at end of stream, so every byte is copied before any database
    		// work starts.
    		while( (len=is.read(buffer))>-1)
    		{
    			outStream.write(buffer, 0, len);  
    		}
    		Cursor cursor1;
    		
    		
    		
    		sql="SELECT * FROM RateJartable where idex="+idex;

    		cursor1  = mDBService.getReadableDatabase().rawQuery(sql, null);
    	    
    		// A found row means update, otherwise insert; both statements bind photo first and
    		// idex second.
    		if (cursor1 != null)  
    		{  	
    			if(cursor1.moveToFirst())
    				sql="UPDATE RateJartable SET photo=? where idex=?";
    			else
    				sql="INSERT INTO RateJartable(id,photo,idex) values(null,?,?)";
    			cursor1.close();
    		}else
    			sql="INSERT INTO RateJartable(id,photo,idex) values(null,?,?)";
    		
    		SQLiteDatabase db = mDBService.getWritableDatabase(); 
    		// The byte array bound as an argument is stored as a blob.
    		db.execSQL(sql,new Object[]{  
    			outStream.toByteArray(),idex 
    		});  		
    		
 		   
    		outStream.close();
 	       
    		db.close();  
    	
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    }
    
/**
 * Writes Name, enName and PackageName for idex into the existing row, or inserts a row with them
 * and no photo. Only SQLException is caught, so a non-numeric VERSIONCount throws
 * NumberFormatException to the caller.
 */
public void saveAppnameTxt(String Name,String enName,String PackageName,Context c,int idex)
{
	
	Cursor cursor;
	String sql;
	
	try
	{
		sql="SELECT * FROM RateJartable where idex="+idex;
		SharedPreferences sharedPrefereEncss = c.getSharedPreferences("CountSave", Context.MODE_PRIVATE);
		String VERSIONCount=sharedPrefereEncss.getString("VERSIONCount", "8");
		mDBService= new DBService(c,Integer.valueOf(VERSIONCount));;
		cursor = mDBService.getReadableDatabase().rawQuery(sql, null);;
		
	
	
		
	if (cursor != null)  
	{  	
		if(cursor.moveToFirst())
				sql="UPDATE RateJartable SET Name=?,enName=?,PackageName=? where idex=?";
		else
				sql="INSERT INTO RateJartable(id,Name,enName,PackageName,idex) values(null,?,?,?,?)";
		cursor.close();
	}else
			sql="INSERT INTO RateJartable(id,Name,enName,PackageName,idex) values(null,?,?,?,?)";
	SQLiteDatabase db = mDBService.getWritableDatabase(); 
	db.execSQL(sql,new Object[]{  
			Name,enName,PackageName,idex 
    		});  		
    		
		db.close();  
 }catch (SQLException e){
 	   
			
    }

}
    	
    
    
/**
 * Returns one map per row whose idex is at most the stored imgCount, with keys img, imgdes,
 * imgdesEN and PackageName. With showmyPic false, rows whose PackageName equals the calling app's
 * package are left out. An empty result comes back as null, not an empty list. Example: imgCount
 * "3" with rows at idex 1 to 5 gives at most three maps, one fewer if one of them is this app.
 */
public List<Map<String, Object>> getRes(Context c,Boolean showmyPic)
{
	SharedPreferences sharedPrefereEncss = c.getSharedPreferences("CountSave", Context.MODE_PRIVATE);
	// imgCount defaults to "0", so before a count is stored only idex 0 or below matches, and
	// DownPhoto writes indexes from 1.
	String sql="SELECT * FROM RateJartable where idex<="+Integer.valueOf(sharedPrefereEncss.getString("imgCount", "0"));
	String VERSIONCount=sharedPrefereEncss.getString("VERSIONCount", "8");
	mDBService= new DBService(c,Integer.valueOf(VERSIONCount));
  
 	SQLiteDatabase SqlDB = mDBService.getReadableDatabase(); 
 	Cursor cursor = SqlDB.rawQuery(sql, null);
	
	 List<Map<String, Object>> mData1 = new ArrayList<Map<String,Object>>();
	 Map<String, Object> map=new HashMap<String, Object>();
			
				if(cursor!=null){
				    	while(cursor.moveToNext()) 
				    	{
				    	
				    
				    		
				    		if(showmyPic)
				    		{
				    			byte[] img=cursor.getBlob(cursor.getColumnIndex("photo"));
					    		// A new map per row; without it every list entry would be the same
					    		// object holding the last row.
					    		map=new HashMap<String, Object>();

					    		map.put("img", img);
					    		map.put("imgdes", cursor.getString(cursor.getColumnIndex("Name")));
					    		map.put("imgdesEN", cursor.getString(cursor.getColumnIndex("enName")));
					    		map.put("PackageName", cursor.getString(cursor.getColumnIndex("PackageName")));
					    		mData1.add(map);
				    		}else
				    		{
				    			// Compared as exact strings; a row with a null PackageName is
				    			// kept.
				    			if(!c.getApplicationContext().getPackageName().toString().equals(cursor.getString(cursor.getColumnIndex("PackageName"))))
				    			{
				    				byte[] img=cursor.getBlob(cursor.getColumnIndex("photo"));
						    		map=new HashMap<String, Object>();

						    		map.put("img", img);
						    		map.put("imgdes", cursor.getString(cursor.getColumnIndex("Name")));
						    		map.put("imgdesEN", cursor.getString(cursor.getColumnIndex("enName")));
						    		map.put("PackageName", cursor.getString(cursor.getColumnIndex("PackageName")));
						    		mData1.add(map);
						    		
				    			}
				    		}
				    	}
			

			
				}  
				
			    if(cursor!=null)
			    	cursor.close();

			    SqlDB.close();
			    if(mData1.size()>0)
			    return mData1;
			    else
			    	return null;

}
/**
 * True when some row has this idex and exactly this package name; any exception, including an
 * unparsable version string, gives false.
 */
public boolean isExitsPackageName(Context c,String PackageName,int idex,String VERSIONCount_)
	{
		boolean ret=false;
		try {
			String sql="SELECT * FROM RateJartable where idex="+idex+" and PackageName=?";
			mDBService= new DBService(c,Integer.valueOf(VERSIONCount_));
			SQLiteDatabase SqlDB = mDBService.getReadableDatabase(); 
			Cursor cursor = SqlDB.rawQuery(sql, new String[]{String.valueOf(PackageName)});
			if (cursor != null)  
			{  	
				if(cursor.moveToFirst())
				{
					ret=true;
				}
				cursor.close();
			}
			SqlDB.close();

		}catch (Exception  e)
		{
			
		}
		return ret;
		
	}
	/**
	 * Removes every row with this idex; exceptions are caught and ignored.
	 */
	public void DelData(Context c,int idex,String VERSIONCount_)
	{
		try {
			String sql="DELETE FROM RateJartable where idex="+idex;
			mDBService= new DBService(c,Integer.valueOf(VERSIONCount_));
			SQLiteDatabase SqlDB = mDBService.getReadableDatabase(); 
			SqlDB.execSQL(sql);
			
		}catch (Exception  e)
		{
			
		}
		
	}
	/**
	 * True only when the first row for idex has a non-null photo. No row, a row written only by
	 * saveAppnameTxt, or any exception gives false.
	 */
	public boolean isExitsIcon(Context c,int idex,String VERSIONCount_)
	{
		boolean ret=false;
		try {
			String sql="SELECT * FROM RateJartable where idex="+idex;
			mDBService= new DBService(c,Integer.valueOf(VERSIONCount_));
			SQLiteDatabase SqlDB = mDBService.getReadableDatabase(); 
			Cursor cursor = SqlDB.rawQuery(sql, null);
			if (cursor != null)  
			{  	
				if(cursor.moveToNext())
				{
					byte[] img=cursor.getBlob(cursor.getColumnIndex("photo"));
					if(img!=null)
						ret=true;
				}
				cursor.close();
			}
			SqlDB.close();

		}catch (Exception  e)
		{
			
		}
		return ret;
		
	}
	

}
