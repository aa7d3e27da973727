/*
 * Wraps SQLiteOpenHelper so the schema is supplied at runtime. Callers queue CREATE statements
 * with addInitSQL before the database is first opened, onCreate replays them in insertion order on
 * a brand-new file, and onUpgrade brings an older file up to version 2.
 */
package com.dalviria.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SqlOpenHelper extends SQLiteOpenHelper
{
    /**
     * Statements run by onCreate; adding one after the database file already exists has no effect
     * on that file.
     */
    private ArrayList<String> initSQL = new ArrayList<String>();;
	public SqlOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public void addInitSQL(String sql)
	{
		   initSQL.add(sql);	
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		for(int i = 0; i < initSQL.size();i++) {
		    String sql = initSQL.get(i);
		    db.execSQL(sql);
		}	
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
    	  super.onOpen(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading to version 2 adds the three tables a fresh install gets from onCreate, plus
		// the level column that the search_history create statement already includes.
		if (newVersion == 2) {
			db.execSQL("CREATE TABLE push_message (_id INTEGER PRIMARY KEY,s_id VARCHAR(20),e_id VARCHAR(20),msgcount INTEGER,message VARCHAR(20),h_time timestamp,create_time timestamp,user VARCHAR(20),read BOOLEAN)"); 
			db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY,name VARCHAR(20),params VARCHAR(20),action VARCHAR(20),module_name VARCHAR(20),detail_id VARCHAR(20),action_type VARCHAR(20),create_time timestamp,user VARCHAR(20))");
			db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY,name VARCHAR(20),params VARCHAR(20),action VARCHAR(20),module_name VARCHAR(20),criterion VARCHAR(20),create_time timestamp,user VARCHAR(20))");
		
			db.execSQL("ALTER TABLE search_history ADD level INTEGER");
		}
		
		
	}

}
