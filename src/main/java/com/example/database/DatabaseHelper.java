/*
 * Stores messages in one SQLite table keyed by objectId. The constructor opens a writable handle
 * and keeps it in the database field, which the read, delete, mark-read and insert methods use, so
 * closeDatabase ends their use of it. Those four methods catch and print their exceptions, so a
 * failure leaves the table unchanged or yields a null cursor instead of reaching the caller.
 */
package com.example.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String dbName = "Messagedatabase";
	private static final String table = "Messages";
	private static final String colObjId = "objectId";
	private static final String colImage = "image";
	private static final String colMessageDetails = "messageDetails";
	private static final String colMessageExpiry = "messageExpiry";
	private static final String colMessageFrom = "messageFrom";
	private static final String colMessageRead = "messageRead";
	private static final String colMessageTitle = "messageTitle";
	private static final String colMessageToArray = "messageToArray";
	private static final String colMessageType = "messageType";
	private static final String colMessageTimeStamp = "messageTimeStamp";
	
	private SQLiteDatabase database;
	
	/**
	 * The name, factory and version arguments are not used: super always receives the
	 * Messagedatabase name and version 1.
	 */
	public DatabaseHelper(Context context,String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, dbName, null,1);
		try{
		// Opening through the helper runs onCreate if the file is missing, before openDatabase
		// keeps that database.
		getWritableDatabase();
		openDatabase();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs when the helper opens a database whose version is still 0; objectId is the primary
		// key, so each message id can appear once.
		String query = "CREATE TABLE IF NOT EXISTS " + table + " ("
				+ colObjId + " String PRIMARY KEY,"			
				+ colImage + " TEXT,"
				+ colMessageDetails + " TEXT,"
				+ colMessageExpiry + " TEXT,"
				+ colMessageFrom + " TEXT,"
				+ colMessageRead + " INTEGER,"
				+ colMessageTitle + " TEXT,"
				+ colMessageToArray + " TEXT,"
				+ colMessageType + " INTEGER,"
				+ colMessageTimeStamp + ", TEXT)";
		 db.execSQL(query);		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table, discarding every stored message, then rebuilds it with the same
		// statement onCreate uses.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		createNewDatabase(db);
	}
	
	public void createNewDatabase(SQLiteDatabase db){
		String query = "CREATE TABLE IF NOT EXISTS " + table + " ("
				+ colObjId + " String PRIMARY KEY,"			
				+ colImage + " TEXT,"
				+ colMessageDetails + " TEXT,"
				+ colMessageExpiry + " TEXT,"
				+ colMessageFrom + " TEXT,"
				+ colMessageRead + " INTEGER,"
				+ colMessageTitle + " TEXT,"
				+ colMessageToArray + " TEXT,"
				+ colMessageType + " INTEGER,"
				+ colMessageTimeStamp + ", TEXT)";
		 db.execSQL(query);
	}
	
	public void openDatabase() throws SQLException {
		database = getWritableDatabase();
	}
	
	public void closeDatabase() {
		database.close();
	}
	
	public Cursor getAllMessages(){
		Cursor c = null;
		String query = "SELECT * FROM " + table ;
		
		try{
			// The caller owns the returned cursor and must close it; it is null if the query
			// threw.
			c = database.rawQuery(query, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return c;		
	}
	
	public void deleteMessage(String objID){
		
		try{
			// The id is bound as an argument, not spliced into the SQL; since objectId is the
			// primary key, at most one row is removed, and an unknown id removes none.
			database.delete(table, colObjId+"=?",new String[]{objID});		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void markMessageRead(String objID){
		try{
			ContentValues values = new ContentValues();
			values.put(colMessageRead, 1);
			
			// Sets messageRead to 1 on the matching row; an unknown id updates nothing and raises
			// no error.
			database.update(table, values, colObjId+"=?",new String[]{objID});	
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void insertMessageToDB(String objID,String image,String messageDetails,String messageExpiry,
			String messageFrom,int messageRead,String messageTitle,String messageToArray,int messageType,int mm,String messageTimeStamp  ){
		
		ContentValues values = new ContentValues();
		values.put(colObjId, objID);
		values.put(colImage, image);
		values.put(colMessageDetails, messageDetails);
		values.put(colMessageExpiry, messageExpiry);
		values.put(colMessageFrom, messageFrom);	
		values.put(colMessageRead, messageRead);
		values.put(colMessageTitle, messageTitle);
		values.put(colMessageToArray, messageToArray);
		values.put(colMessageType, messageType);
		values.put(colMessageTimeStamp, messageTimeStamp);
		try{
		  // A repeated objectId breaks the primary key, so insertOrThrow throws; the catch prints
		  // it and the stored row stays as it was.
		  database.insertOrThrow(table, null, values);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
