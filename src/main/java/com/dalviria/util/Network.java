/*
 * Sends the app's requests to its server and turns the replies into JSONObject results or int
 * status codes. Each request fills a Bundle with an "action" key and goes through getJson, which
 * adds the stored user and password, the OS and the app version before posting with a 30000
 * timeout. Login runs get_Auth, then parse_authinfo. That step checks the client version, logs the
 * user in and, when the server reports an update, syncs field and action definitions into the
 * fields_info and actions_info tables. It also stores the new definition version in per-user
 * preferences, and the next login sends it back.
 */
package com.dalviria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.dalviria.apex.ApexTrackingApplication;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members: the URL fields, plus state reached through the application singleton
 * and the local database.
 */
public class Network {

	/**
	 * Read once from the system property "apex.base_url" when the class loads. The URL fields
	 * below are built from it at that moment in textual order, so assigning BASE_URL later does
	 * not change them.
	 */
	public static String BASE_URL = System.getProperty("apex.base_url", "https://portal.example");
	/**
	 * Many of these fields point to the same script, and the server tells requests apart by the
	 * "action" parameter.
	 */
	public static String URL_HOME = BASE_URL + "/main_new_29.php";
	public static String URL_HISTORY = BASE_URL + "/main_new_29.php";
	public static String URL_KPI = BASE_URL + "/main_new_29.php";
	public static String URL_UPDATE_AUTH = BASE_URL + "/main_new_29.php";

	public static String URL_REQUEST_RECORDS = BASE_URL + "/main_new_29.php";
	public static String URL_RETRIEVE_PASS = BASE_URL + "/main_new_29.php";
	public static String URL_ANNOUNCEMENTS = BASE_URL + "/mobile_news.php";
	public static String URL_NEWS = BASE_URL + "/mobile_news.php";
	public static String URL_LOCATIONS = BASE_URL + "/mobile_news26.php";
	public static String URL_PUSH = BASE_URL + "/main_new_29.php";
	public static String URL_LOG = BASE_URL + "/mobile_news.php";
	public static String URL_SEND_COMM_EMAIL = BASE_URL + "/main_new_29.php";
	
	public static String URL_CHECK_UPDATE = BASE_URL + "/main_new_29.php";

	public static String URL_FETCH_RESULT = BASE_URL + "/main_new_29.php";
	
	
	/**
	 * Returns true only when an active network exists, its state is CONNECTED and it reports
	 * itself available. No active network gives false.
	 */
	public static boolean NetworkIsAvailable() {
		boolean available = false;
		Context context = ApexTrackingApplication.get_instance();
		ConnectivityManager cm =
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			NetworkInfo.State state = ni.getState();
			if (state == NetworkInfo.State.CONNECTED) {
				available = ni.isAvailable();
			}
		}
		return available;
	}

	/**
	 * Always asks for location and sends personal_mode as the string "true" or "false". A null or
	 * empty reply gives a built object with result -3 and an error message. A reply that is not
	 * valid JSON is caught, so the method returns null.
	 */
	public static JSONObject  request_home() {
		Bundle params = new Bundle();
		params.putString("action", "hand_new_home_list");
		params.putBoolean("request_location", true);
		if (ApexTrackingApplication.get_instance().getPersonMode()) {
			params.putString("personal_mode", "true");
		}
		else {
			params.putString("personal_mode", "false");
		}
		String res = getJson(URL_HOME, params);
		

		JSONObject result_object = null;
		try {
			if (res != null && res.length() > 0) {
				result_object = new JSONObject (res);
			}
			else {
				result_object = new JSONObject();
				result_object.put("err_msg", 
						"Net Error. Cannot connect to server for now. Please retry later.");
				result_object.put("result",  -3);			
				
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result_object;
		
		
	}
	
	/**
	 * The caller's Bundle is changed in place: "action" and "personal_mode" overwrite any values
	 * already there. A null bundle is replaced by a new one. Replies are handled the same way as
	 * in request_home.
	 */
	public static JSONObject  request_history(Bundle params) {
		if (params == null) {
			params = new Bundle();
		}
		
		params.putString("action", "hand_new_home_list_all");
		if (ApexTrackingApplication.get_instance().getPersonMode()) {
			params.putString("personal_mode", "true");
		}
		else {
			params.putString("personal_mode", "false");
		}
		String res = getJson(URL_HISTORY, params);
		

		JSONObject result_object = null;
		try {
			if (res != null && res.length() > 0) {
				result_object = new JSONObject (res);
			}
			else {
				result_object = new JSONObject();
				result_object.put("err_msg", 
						"Net Error. Cannot connect to server for now. Please retry later.");
				result_object.put("result",  -3);			
				
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result_object;
		
		
	}
	
	/**
	 * Same reply handling as request_home, but without the location flag.
	 */
	public static JSONObject  request_KPI() {
		Bundle params = new Bundle();
		params.putString("action", "hand_new_kpi");
		if (ApexTrackingApplication.get_instance().getPersonMode()) {
			params.putString("personal_mode", "true");
		}
		else {
			params.putString("personal_mode", "false");
		}
		String res = getJson(URL_KPI, params);
		

		JSONObject result_object = null;
		try {
			if (res != null && res.length() > 0) {
				result_object = new JSONObject (res);
			}
			else {
				result_object = new JSONObject();
				result_object.put("err_msg", 
						"Net Error. Cannot connect to server for now. Please retry later.");
				result_object.put("result",  -3);			
				
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result_object;
	}
	
	/**
	 * Returns -4 with no network, -3 when the reply is null or empty, and otherwise whatever
	 * parse_authinfo returns. The definition version comes from the per-user preference file
	 * "<user>_Apex_auth", for example "ann_Apex_auth", under AuthInfoVer, and defaults to 0. It is
	 * sent as the string "auth_ver".
	 */
	public static int get_Auth(String user, String pwd) {
		int ret = 0;
		
		if (!NetworkIsAvailable()) {
			return -4;
		}
		Bundle params = new Bundle();
		params.putString("user", user);
		params.putString("password", pwd);
		params.putString("action", "handset_login");
		
		SharedPreferences settings = 
				ApexTrackingApplication.get_instance().getSharedPreferences(user
						+ "_Apex_auth",
						Context.MODE_PRIVATE);
		params.putString("auth_ver", 
				settings.getInt("AuthInfoVer", 0) + "");
		String res = getJson(URL_UPDATE_AUTH, params);
		if (res != null && res.length() > 0) {
			ret = parse_authinfo(res, user, pwd, params);
		}
		else {
			ret = -3;
		}
		
		return ret;
	}

	/**
	 * Looks up the display fields stored for the current user.
	 */
	public static String getDisplayFieldsForFunction(String fun_name) {
		String user = ApexTrackingApplication.get_user();
		return dbUtil.getDisplayFieldsForFunction(fun_name, user);
	}

	/**
	 * Adds the common parameters and posts the request.
	 *
	 * @return the json string returned by the server
	 */
	public static String getJson(String url, Bundle params) {
		// Mutates the caller's Bundle before posting. User and password are only added when
		// absent, so an explicit "user" wins. get_Auth sends its password under "password", so a
		// stored password, if any, still goes as "pwd".
		prepare_addtional_params(params);		
		
		return com.dalviria.zaltavan.rautils.utils.Network.getJson(url, params, 30000);	
	}

	/**
	 * "os" and "app_short_ver" are overwritten on every call, whatever the caller set.
	 */
	public static void prepare_addtional_params(Bundle params) {
		if (params == null) {
			params = new Bundle();
		}
		String user = ApexTrackingApplication.get_user();
		if (user != null && params.getString("user") == null) {
			params.putString("user", user);
		}
		String pwd = ApexTrackingApplication.get_pass();
		if (pwd != null && params.getString("pwd") == null) {
			params.putString("pwd", pwd);
		}
		params.putString("os", "Android");
		params.putString("app_short_ver", "2.90");
	}
	
	/**
	 * Returns 2 on success and 0 when the server's result is not 1, after logging out. It returns
	 * -15 when the installed version is older than client_ver, and -9 for an empty object or any
	 * JSONException or NameNotFoundException. On those exceptions it logs out and posts the raw
	 * reply to URL_LOG in the same login Bundle, so the log request carries that attempt's user
	 * and password.
	 */
	private static int parse_authinfo(String json, String user, 
			String pwd, Bundle params) {
		int ret = -9;
		JSONObject json_object;
		SQLiteDatabase db = null;
		
		try {
			json_object = new JSONObject(json);
			
			// A reply that parses to an empty object is reported as -9, not -3.
			if (json_object.length() > 0) {
				if (json_object.getInt("result") == 1) {
					JSONObject header_object = json_object.getJSONObject("header");
					PackageManager manager;
				    PackageInfo info = null;
				    manager = ApexTrackingApplication.get_instance().getPackageManager();
			        // The package name is fixed, so a missing package raises NameNotFoundException
			        // and the method returns -9.
			        info = manager.getPackageInfo("com.dalviria.apex", 0);
		        	String client_ver = header_object.getString("client_ver");
		        	
		        	// Compares version names part by part as numbers, so an installed "2.10" is
		        	// newer than a server client_ver of "2.9". The check runs before login, so a
		        	// rejected client never stores credentials.
		        	String[] have = info.versionName.split("\\.");
		        	String[] need = client_ver.split("\\.");
		        	int order = 0;
		        	// Missing parts count as "0". Example: installed "2.9" against client_ver
		        	// "2.9.1": parts 0 and 1 are equal, then part 2 compares "0" with "1", order
		        	// goes negative, and the method returns -15.
		        	for (int i = 0; order == 0 && i < Math.max(have.length, need.length); i++) {
		        		String a = i < have.length ? have[i] : "0";
		        		String b = i < need.length ? need[i] : "0";
		        		// of two numbers the longer is the larger, else their digits decide
		        		order = a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
		        	}
		        	// Equal versions give order 0 and are accepted.
		        	if (order < 0) {
		        		ret = -15;
		        		return ret;
		        	}
					// The login happens before the sync. When "update" is false, the method
					// returns 2 without opening the database.
					ApexTrackingApplication.login(user, pwd);
					
				    if (header_object.getBoolean("update") == true) {//has update
				    	SharedPreferences settings = 
								ApexTrackingApplication.get_instance().
								getSharedPreferences(user + 
										"_Apex_auth", 
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						
						// The new version only sits in the editor until the commit after the
						// transaction. If a JSONException interrupts the sync, it is never
						// committed, and the next login resends the old auth_ver.
						editor.putInt("AuthInfoVer", 
								header_object.getInt("ver"));
						
						JSONObject detail_info = json_object.getJSONObject("functions");
						JSONObject search_objects = null;
						@SuppressWarnings("rawtypes")
						Iterator search_keys = null;
						SQLiteStatement insertfields = null;
						SQLiteStatement insertactions = null;
						JSONObject result_objects = null;
						JSONObject actions_objects = null;
						@SuppressWarnings("rawtypes")
						Iterator action_keys = null;
						@SuppressWarnings("rawtypes")
						Iterator deatils_keys = detail_info.keys();
						db = dbUtil.OpenDB(
								ApexTrackingApplication.get_instance(), null, true);
						
						// Both statements are compiled once and reused for every insert, and all
						// their parameters are bound again each time.
						insertfields = db.compileStatement("insert into fields_info(name,aname,field_type,function_name,behavior,priority,show,user)"
								+ " values(?,?,?,?,?,?,?,?)");
						insertactions = db.compileStatement("insert into actions_info(name,function_name,user,priority)"
								+ " values(?,?,?,?)");
						
						db.beginTransaction();
						// mark all of the user's rows; rows still sent by the server get unmarked below
						db.execSQL(
							"update fields_info set abandon = 1 where user = ?",
							new Object[] {user});
						db.execSQL(
							"update actions_info set abandon = 1 where user = ?",
							new Object[] {user});
						// Each function key must hold "search", "result" and "actions" objects. If
						// any is missing, getJSONObject throws, the transaction is rolled back in
						// finally, and the method returns -9.
						while (deatils_keys.hasNext()) {
							String key = (String)deatils_keys.next();
							
							JSONObject sub_object = detail_info.getJSONObject(key);
							search_objects = sub_object.getJSONObject("search");
							
							search_keys = search_objects.keys();
							while (search_keys.hasNext()) {
								JSONObject search_item_object = 
										search_objects.getJSONObject((String)search_keys.next());
								String search_item_name = 
										search_item_object.getString("name");
								String search_item_type = 
										search_item_object.getString("type");
								
								String search_item_alias = search_item_object.getString("alias");
								int search_item_priority = search_item_object.getInt("priority"); 
								int show_it = 1;
								// Priority 999 marks a field as hidden (show 0). The stored
								// priority stays 999.
								if (search_item_priority == 999) {
									show_it = 0;
								}
								
								// A non-negative id is treated as an existing row. Values are
								// escaped with sqlEscapeString so quotes in names cannot break the
								// where clause. Search fields use behavior 0.
								int id = dbUtil.get_recordid(db, "fields_info", 
										"name=" + DatabaseUtils.sqlEscapeString(search_item_name) + 
										" and behavior=0 and function_name=" + 
										DatabaseUtils.sqlEscapeString(key) + 
										" and user=" + DatabaseUtils.sqlEscapeString(user));
								if (id >= 0) {
									// For an existing field only the abandon flag changes. Its
									// alias, type, priority and show keep their stored values.
									db.execSQL("update fields_info set abandon = 0 where _id =" + id);
								}
								else {
									insertfields.bindString(1, search_item_name);
									insertfields.bindString(2, search_item_alias);
									insertfields.bindString(3, search_item_type);
									insertfields.bindString(4, key);
									insertfields.bindLong(5, 0);
									insertfields.bindLong(6, search_item_priority);
									insertfields.bindLong(7, show_it);
									insertfields.bindString(8, user);
									insertfields.executeInsert();
								}
							}
							
							result_objects = sub_object.getJSONObject("result");
							@SuppressWarnings("rawtypes")
							Iterator result_keys = result_objects.keys();
							while (result_keys.hasNext()) {
								JSONObject result_item_object = 
										result_objects.getJSONObject((String)result_keys.next());
								String result_item_name = 
										result_item_object.getString("name");
								String result_item_type = 
										result_item_object.getString("type");
								String result_item_alias = 
										result_item_object.getString("alias");
								int result_item_priority = result_item_object.getInt("priority");
								int show_it = 1;
								if (result_item_priority == 999) {
									show_it = 0;
								}
								// Result fields use the same matching with behavior 1, so one name
								// can exist once as a search field and once as a result field.
								int id = dbUtil.get_recordid(db, "fields_info", 
										"name=" + DatabaseUtils.sqlEscapeString(result_item_name) + 
										" and behavior=1 and function_name=" + 
										DatabaseUtils.sqlEscapeString(key) + 
										" and user=" + DatabaseUtils.sqlEscapeString(user));
								if (id >= 0) {
									db.execSQL("update fields_info set abandon = 0 where _id =" + id);
								}
								else {
									insertfields.bindString(1, result_item_name);
									insertfields.bindString(2, result_item_alias);
									insertfields.bindString(3, result_item_type);
									insertfields.bindString(4, key);
									insertfields.bindLong(5, 1);
									insertfields.bindLong(6, result_item_priority);
									insertfields.bindLong(7, show_it);
									insertfields.bindString(8, user);
									insertfields.executeInsert();
								}
							}
							actions_objects = sub_object.getJSONObject("actions");
							action_keys = actions_objects.keys();
							while (action_keys.hasNext()) {
								String action_name =(String)action_keys.next();
								// The actions object maps each action name straight to its integer
								// priority.
								int action_priority = actions_objects.getInt(action_name);
								int action_id = dbUtil.get_recordid(db, "actions_info", 
										"name=" + DatabaseUtils.sqlEscapeString(action_name) + 
										" and function_name=" + 
										DatabaseUtils.sqlEscapeString(key) + 
										" and user=" + DatabaseUtils.sqlEscapeString(user));
								if (action_id >= 0) {
									// Unlike fields, an existing action row also takes the
									// priority the server sent.
									db.execSQL("update actions_info set " +
											"abandon = 0 , priority=" + action_priority + 
											" where _id =" + action_id);
								}
								else {
									insertactions.bindString(1, action_name);
									insertactions.bindString(2, key);
									insertactions.bindString(3, user);
									insertactions.bindLong(4, action_priority);
									insertactions.executeInsert();
								}
							}
						}

						// Rows seen in this reply were unmarked above, so only rows still marked
						// with abandon = 1 are deleted.
						db.execSQL("delete from fields_info where abandon = 1");
						db.execSQL("delete from actions_info where abandon = 1");
						// Marking success before ending the transaction commits it. After that,
						// inTransaction in finally is false and no rollback happens.
						db.setTransactionSuccessful();
						db.endTransaction();
				        editor.commit();
				        // These two calls run after the transaction has ended, outside it.
				        dbUtil.deleteResultFields(db);
				        dbUtil.updateResultDisplayFields(db);
					}
					ret = 2;
				}
				else {
					// Any result other than 1 logs the user out. The method then returns 0.
					ApexTrackingApplication.logout();
					String response_string = "USER NOT AUTHORIZED CODE=" +
							json_object.getInt("result");
					ret = 0;
				}
			}
			else {
				ret = -9;
			}
		} catch (JSONException e) {
			ApexTrackingApplication.logout();
			params.putString("module_name", "Log");
			params.putString("action_type", "save");
			params.putString("return", json);
			getJson(URL_LOG, params);
			e.printStackTrace();
			ret = -9;
		} catch (PackageManager.NameNotFoundException e) {
			ApexTrackingApplication.logout();
			params.putString("module_name", "Log");
			params.putString("action_type", "save");
			params.putString("return", json);
			getJson(URL_LOG, params);
			e.printStackTrace();
			ret = -9;
		}
		finally {
			// a JSON error inside the sync leaves its transaction open: it is rolled back here
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
			dbUtil.CloseDB(db);
		}
		return ret;
	}

	/**
	 * The caller's Bundle is mutated, and "action" is forced to handset_search. module_name is
	 * read before the post and used to load the locally stored actions. They are set under
	 * "actions", replacing any "actions" the server sent. When the reply is not valid JSON,
	 * handleResponse gives null and nothing is attached.
	 */
	public static JSONObject fetchResult(Bundle params) {
		JSONObject result_object = null;
		params.putString("action", "handset_search");
		String act_name = params.getString("module_name");
		String res = getJson(URL_FETCH_RESULT, params);
		result_object = handleResponse(res);
		if (result_object != null){
			String user = ApexTrackingApplication.get_user();
			JSONArray actions =
					dbUtil.getActionsForFunction(act_name);
			try {
				result_object.put("actions", actions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return result_object;
	}

	/**
	 * A non-empty reply is parsed. A null or empty reply gives a built object with result -3 and
	 * an error message. Invalid JSON is caught and gives null.
	 */
	private static JSONObject handleResponse(String res) {
		JSONObject result_object = null;
		try {
			if (res != null && res.length() > 0) {
				result_object = new JSONObject (res);
			}
			else {
				result_object = new JSONObject();
				result_object.put("err_msg", 
						"Net Error. Cannot connect to server for now. Please retry later.");
				result_object.put("result",  -3);			
				
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result_object;
	}

	/**
	 * Returns -4 with no network and 2 when the server's result is 1. Any other result gives 0. A
	 * null or empty reply, an empty object or invalid JSON gives -3. Unlike parse_authinfo, no
	 * login or logout happens here.
	 */
	public static int retrieve_pass(String user, String email) {
		int res = 0;
        
		if (!NetworkIsAvailable()) {
			return -4;
		}
		Bundle params = new Bundle();
		
		params.putString("user", user);
		params.putString("email", email);

		params.putString("module_name", "Retrieve Password");
		params.putString("action", "handset_search");
        
		String json = getJson(URL_RETRIEVE_PASS, params);
		if (json != null && json.length() > 0) {
			JSONObject json_object;
			
			try {
				json_object = new JSONObject(json);						
				if (json_object.length() > 0) {
					if (json_object.getInt("result") == 1) {
						res = 2;
					}
					else {
						String response_string = "USER NOT AUTHORIZED CODE=" +
								json_object.getInt("result");
						res = 0;
					}
				}
				else {
					res = -3;
				}
			} catch (JSONException e) {
				res = -3;
				e.printStackTrace();
			}
		}
		else {
			res = -3;
		}

		return res;
	}

	/**
	 * Posts to the same script as retrieve_pass under module_name "Change Password". On result 1
	 * it returns 2 and stores the new password through login. Other results give 0, and the
	 * failure codes match retrieve_pass.
	 */
	public static int change_pass(String old_pass, String new_pass, String user_rr) {
		int res = 0;
		
		if (!NetworkIsAvailable()) {
			return -4;
		}
		
		Bundle params = new Bundle();
		
		params.putString("user", user_rr);
		params.putString("oldpass", old_pass);
		params.putString("newpass", new_pass);

		params.putString("module_name", "Change Password");
		params.putString("action", "handset_search");
        
		String json = getJson(URL_RETRIEVE_PASS, params);
		if (json != null && json.length() > 0) {
			JSONObject json_object;
			
			try {
				json_object = new JSONObject(json);						
				if (json_object.length() > 0) {
					int response_code = json_object.getInt("result");
					// Result 4 is treated as an expired session: log in again with the old
					// password, then resend once. If the retry gets no reply, or parsing it throws,
					// the method returns -3.
					if (response_code == 4) {
						// session expired: log in again and retry once
						Log.e("net_dbg@change_pass", "AP_SESSION_EXPIRED");
						// get_Auth's return value is not checked. The same Bundle is resent, and
						// the keys added by the first getJson stay, because
						// prepare_addtional_params only adds user and pwd when they are absent.
						get_Auth(user_rr, old_pass);
						json = getJson(URL_RETRIEVE_PASS, params);
						if (json == null) {
							return -3;
						}
						json_object = new JSONObject(json);
						response_code = json_object.getInt("result");
					}
					if (response_code == 1) {
						res = 2;
						ApexTrackingApplication.login(user_rr, new_pass);
					}
					else {
						String response_string = "USER NOT AUTHORIZED CODE=" +
								json_object.getInt("result");
						res = 0;
					}
				}
				else {
					res = -3;
				}
			} catch (JSONException e) {
				res = -3;
				e.printStackTrace();
			}
		}
		else {
			res = -3;
		}

		return res;
	}
	
	/**
	 * Returns result 2 on success or 0 on any database error.
	 */
	public static JSONObject saveSearchParametersForModuleWithName(String parameter_string, String name, String module_name, String act_name) {
		boolean err = false;
		SQLiteDatabase db = null;
		try {
			db = dbUtil.OpenDB(
					ApexTrackingApplication.get_instance(), null, true);
			db.execSQL("insert into history(params,name,criterion,module_name,user,create_time)"
					+ " values(?,?,?,?,?,?)",
					new Object[] {parameter_string,
							act_name,
							name,
							module_name,
							ApexTrackingApplication.get_user(),
							System.currentTimeMillis()});
		} catch (Exception e) {
			err = true;
			e.printStackTrace();
		} finally {
			dbUtil.CloseDB(db);
		}
		JSONObject result = new JSONObject();
		try {
			if (!err) {
				result.put("result", 2);
				result.put("err_msg", "save success.");
			}
			else {
				result.put("result", 0);
				result.put("err_msg", "Sorry, something is wrong.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null without any request when context is null or the version name cannot be read or
	 * is empty. Otherwise it sends the installed version name as "ver" and returns the raw reply
	 * string unparsed.
	 */
	public static String checkUpdate(Context context) {
		String real_ver = null;
		if (context == null) {
			return null;
		}
		try {
			PackageManager manager;
			PackageInfo info = null;
		
			manager =context.getPackageManager();
			info = manager.getPackageInfo(context.getPackageName(), 0); 
			real_ver = info.versionName;
			int ver = info.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}  
		
		if (real_ver == null || real_ver.length() <= 0) {
			return null;
		}
		Bundle params = new Bundle();
		params.putString("ver", real_ver);

		params.putString("action", "current_ver");
		String json = getJson(Network.URL_CHECK_UPDATE, params);
		return json;
	}

	/**
	 * A null msg or num becomes an empty string, so "msg" and "serial_no" are always sent. "cc" is
	 * added only when to is non-null. The reply goes through handleResponse.
	 */
	public static JSONObject sendEmail(String msg, String to, String num) {
		Bundle params = new Bundle();
		num = num==null?"":num;
		msg = msg==null?"":msg;
		params.putString("msg", msg);
		params.putString("action", "handset_search");
		params.putString("action_type", "save_communication_email");
		params.putString("serial_no", num);
		if (to != null) {
			params.putString("cc", to);
		}
		return handleResponse(getJson(URL_SEND_COMM_EMAIL, params));

	}	
}
