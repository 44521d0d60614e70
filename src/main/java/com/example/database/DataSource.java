/*
 * Keeps a DatabaseHelper, SQLite handle and file path in static fields shared by all instances, so
 * the constructor must run before openDb, close or checkDataBaseExists use them.
 */
package com.example.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class DataSource {
	static final String dbName= "ProductsDB";
	static final String colID= "deviceid";
	static final String colUsername = "username";
	static final String colPassword = "password";
	static final String loginstatus = "loginstatus";
	static final String deviceTable = "device";
	private static DatabaseHelper dbh ;
	private static SQLiteDatabase db;
	private static String dbPath;
	
	public DataSource(Context context){
		dbh = new DatabaseHelper(context, dbName, null, 1);
		dbPath = context.getDatabasePath(dbName).getPath();
	}
	
	
	public static void openDb() {
		try {
			db = dbh.getWritableDatabase();
		} catch (SQLiteException e) {
			Log.e("database:", e.toString());
		}
	}
	
	public static void close() {
		dbh.close();
	}
	
	/**
	 * Gives true only if the file opens read-write and the device table counts at least one row: a
	 * count of 0 nulls the cursor, and a missing file or table throws before cursor is set, so
	 * both give false.
	 */
	public static boolean checkDataBaseExists() {
		SQLiteDatabase checkDB = null;
		Cursor cursor = null;
		 
		 try {
		     checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		     cursor = checkDB.rawQuery("SELECT COUNT(*) FROM device", null);
			 cursor.moveToFirst();
			 if (cursor.getInt(0) == 0) {
				cursor = null;
			}			
		     checkDB.close();
		 } catch(SQLiteException e) {
		     // database doesn't exist yet.

		 }
		 return (checkDB != null&&cursor!= null) ? true : false;
		}
}
