/*
 * Handles the app's SQLite access to apex.db. OpenDB builds a fresh helper on each call and
 * registers the create statements for all seven tables, so whichever method opens the database
 * first creates the schema. Each query method opens its own connection, reads or writes, and
 * closes it. deleteResultFields, updateResultDisplayFields and get_recordid instead work on a
 * database the caller opened and must close. fields_info rows with behavior 1 and show 1 make up a
 * user's visible result columns, ordered by priority and then aname.
 */
package com.dalviria.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.dalviria.apex.ApexTrackingApplication;

import java.util.ArrayList;

import org.json.JSONArray;

public class dbUtil {
	
	/**
	 * Projection for get_recordid, which needs only the primary key.
	 */
	private final static String[] FIELD_ID = {"_id"};
	
	/**
	 * Null-safe and idempotent, so it can run in finally blocks or after an earlier close.
	 */
	public static void CloseCursor(Cursor cursor) {
		if (cursor == null ) {
			return;
		}
		if (cursor.isClosed()) {
			return;
		}
		cursor.close();
	}

	public static void CloseDB(SQLiteDatabase db) {
		if (db == null) {
			return;
		}
		if (!db.isOpen()) {
			return;
		}
		db.close();
	}
	
	/**
	 * rw chooses getWritableDatabase over getReadableDatabase; either call triggers onCreate or
	 * onUpgrade on first open, so the statements must be queued before it.
	 */
	public static SQLiteDatabase OpenDB(Context ctx,SQLiteDatabase.CursorFactory factory,boolean rw) {
		SqlOpenHelper sqloh = new SqlOpenHelper(ctx,"apex.db",factory,2);
		sqloh.addInitSQL("create table users (_id INTEGER PRIMARY KEY," +
                "name varchar(20),pass varchar(20))");
		sqloh.addInitSQL("CREATE TABLE fields_info (_id INTEGER PRIMARY KEY," +
				"name VARCHAR(20),aname VARCHAR(20),field_type INTEGER,function_name VARCHAR(20),behavior INTEGER,priority INTEGER,show BOOLEAN,abandon BOOLEAN,user VARCHAR(20))");
		sqloh.addInitSQL("CREATE TABLE actions_info (_id INTEGER PRIMARY KEY,name VARCHAR(20),function_name VARCHAR(20),priority INTEGER,abandon BOOLEAN,user VARCHAR(20))");
		sqloh.addInitSQL("CREATE TABLE search_history (_id INTEGER PRIMARY KEY,h_val VARCHAR(20),h_field VARCHAR(20),level INTEGER,h_time TIMESTAMP default (datetime('now', 'localtime')),user VARCHAR(20))"); 
		sqloh.addInitSQL("CREATE TABLE push_message (_id INTEGER PRIMARY KEY,s_id VARCHAR(20),e_id VARCHAR(20),msgcount INTEGER,message VARCHAR(20),h_time timestamp,create_time timestamp,user VARCHAR(20),read BOOLEAN)"); 
		sqloh.addInitSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY,name VARCHAR(20),params VARCHAR(20),action VARCHAR(20),module_name VARCHAR(20),detail_id VARCHAR(20),action_type VARCHAR(20),create_time timestamp,user VARCHAR(20))");
		sqloh.addInitSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY,name VARCHAR(20),params VARCHAR(20),action VARCHAR(20),module_name VARCHAR(20),criterion VARCHAR(20),create_time timestamp,user VARCHAR(20))");
		if (rw) {
			return sqloh.getWritableDatabase();
		} else {
			return sqloh.getReadableDatabase();
		}
	}


	
	public static void deleteResultFields(SQLiteDatabase db) {
		// Each statement drops a fixed set of result columns for one module; rows with other
		// behavior values or names are kept.
		db.execSQL("delete from fields_info where behavior = 1 and function_name = 'Ocean Booking' and name in ('booking_no','shipper','consignee','po_no','f_etd','m_eta','place_of_receipt_uncode','place_of_delivery_uncode');");
		
		db.execSQL("delete from fields_info where behavior = 1 and function_name = 'Ocean B/L info.' and name in ('last_status_315_code','shipper','consignee','h_bol','etd','eta','po_no','place_of_receipt_un','place_of_delivery_un');");
		
		db.execSQL("delete from fields_info where behavior = 1 and function_name = 'Container detail' and name in ('shipper','consignee','ctnr','file_no','po_no','etd','eta','fport_of_loading_un','mport_of_discharge_un');");
	} 
	
	public static void updateResultDisplayFields(SQLiteDatabase db) {
		
		ArrayList<String> users = new ArrayList<String>();
		
		// Collects every distinct user first, so the cursor is closed before the updates run.
		Cursor cursor =  db.rawQuery("select distinct user from fields_info;", null);
		
		while (cursor.moveToNext()) {
			users.add(cursor.getString(0));
		}
		
		dbUtil.CloseCursor(cursor);
		
		
		String[] functions = {"Ocean Booking", "Ocean B/L info.", "Container detail"};	
        
		for (Object userObj : users) {
        	String user = (String) userObj;
		
        	for (String function : functions) {
        	
        		// For each user and module, hides every visible result field except the first
        		// three by priority and aname. LIMIT Integer.MAX_VALUE OFFSET 3 selects ranks four
        		// onward; with fields ranked a, b, c, d, e, only d and e get show = 0.
        		String sql = String.format("update fields_info set show = %d where behavior = 1 and show = 1 and user = ? and function_name = ? and name in (select name from fields_info where function_name=? and user = ? and behavior=1 and show=1 order by priority,aname limit %d offset %d);", 0, Integer.MAX_VALUE,3);
			  
        	    // The user and function are bound twice, once for the outer update and once for
        	    // the subquery.
        	    db.execSQL(sql, new Object[]{String.valueOf(user), function, function, String.valueOf(user)});
        	    
        	}
        }
	}
	
	

	/**
	 * 
	 * @return the user's white list field
	 */
	public static  String get_fields(String user,String fun)
	{	

		SQLiteDatabase db = OpenDB(ApexTrackingApplication.get_instance().getApplicationContext(),null,false);
		Cursor c = db.query("fields_info", new String[]{"name"},"function_name=? and user=? and behavior=1 and show=1",new String[]{String.valueOf(fun), String.valueOf(user)}, null, null, "priority , aname", null);
		// Joins the names with commas in priority, then aname order; rows city and port give
		// "city,port", and no rows give an empty string.
		String fields = "";
		while (c.moveToNext())
		   {
			 fields += (c.getString(0) +",");
		   }
		//delete last , character
		if (fields.length() > 0) {
		   fields = fields.substring(0, fields.length() - 1);
		}
		
		CloseCursor(c);
		CloseDB(db);
		 
		return fields;
	}
	
	
	
	public static void savehistory(String name, String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		SQLiteDatabase db = OpenDB(ApexTrackingApplication.get_instance().getApplicationContext(), null, true);
		String user = String.valueOf(ApexTrackingApplication.get_user());
		// Values are escaped with sqlEscapeString because this condition is passed as a raw where
		// clause with no bind arguments.
		String condstr = "user = " + DatabaseUtils.sqlEscapeString(user) + " and h_field=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + " and h_val=" + DatabaseUtils.sqlEscapeString(value);
		int id = dbUtil.get_recordid(db, "search_history", condstr);
		// A matching entry only has its timestamp refreshed, so repeating a search adds no row; a
		// new row takes h_time from the column default.
		if ( id >= 0) {
			//update time
			db.execSQL("update search_history set h_time = datetime('now', 'localtime') where _id = " + id);
			
		} else {
			db.execSQL("insert into search_history(user,h_field,h_val) values(?,?,?)", new Object[]{user, String.valueOf(name), value});
		}
		CloseDB(db);
	}
	
	
	
	
	public static void cleanhistory() {
		//clean 30 days ago
		SQLiteDatabase db = OpenDB(ApexTrackingApplication.get_instance().getApplicationContext(), null, true);
		// Deletes rows whose h_time is more than 30 days old, counted in fractional days; h_time
		// already holds local time, so only 'now' is converted.
		String sqlstr = "delete from search_history where julianday('now', 'localtime')-julianday(h_time)>30";
		db.execSQL(sqlstr);
		CloseDB(db);
	}
	
	
	
	/**
	 * Returns the _id of the first row matching the raw where clause, or -1 when none matches or
	 * the query throws SQLiteException, which is logged rather than rethrown.
	 */
	public static int get_recordid(SQLiteDatabase db,String table, String where)
	{
		int recordid = -1;
		Cursor cursor = null;
		  try
		     {
			  cursor = db.query(table,   FIELD_ID,
		                                 where, null,
		                                 null, null, null, null);
		    
		      if (cursor.moveToNext())
                 {
		    	  recordid = cursor.getInt(0); 
                 }
			  
		     }
		    catch(SQLiteException se)
		    {
		    	Log.e("sql_err", se.toString() );	
		    } finally {
		    	CloseCursor(cursor);
		    }
		  return recordid;

	}
	

    /**
     * Produces the same comma-joined list as get_fields, but opens with the application object as
     * context and trims the trailing comma after closing the database.
     */
    public static String getDisplayFieldsForFunction(String functionName,String username) {
    	StringBuffer sb = new StringBuffer();
    	SQLiteDatabase db = OpenDB(ApexTrackingApplication.get_instance(),null, false);
    	String where = "function_name=?" + " and " + "user=? and behavior=1 and show = 1";
    	Cursor cursor = db.query("fields_info", new String[]{"name"},where,new String[]{String.valueOf(functionName), String.valueOf(username)}, null, null, "priority , aname", null);
    	while(cursor.moveToNext()) {
    		String field = String.format("%s,", cursor.getString(0));
    		sb.append(field);
    	}
		
    	dbUtil.CloseCursor(cursor);
    	dbUtil.CloseDB(db);
    	
    	if (sb.length() > 0) {
    		sb.deleteCharAt(sb.length()-1);
    	}
    	return sb.toString();
    }
	
	/**
	 * Returns the current user's action names for a module, ordered by priority, or an empty array
	 * when none are stored.
	 */
	public static JSONArray getActionsForFunction(String functionName) {
		
    	SQLiteDatabase db = OpenDB(ApexTrackingApplication.get_instance(),null,false);
    	String where = "function_name=?" + " and " + "user=?";
    	Cursor cursor = db.query("actions_info", new String[]{"name"}, where, new String[]{String.valueOf(functionName), String.valueOf(ApexTrackingApplication.get_user())}, null, null, "priority", null);
    	JSONArray actions = new JSONArray();
    	
    	while(cursor.moveToNext()) {
    		actions.put(cursor.getString(0));
    	}
    	CloseCursor(cursor);
    	CloseDB(db);
    	
    	return actions;
    	
	}
}
