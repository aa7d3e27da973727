/*
 * Acts as the process-wide application object: it holds one static instance, the signed-in
 * credentials and the activity currently in front. onCreate resets the configuration to defaults
 * and, when the "autologin" flag is set, decrypts the saved user and password from the "Apex"
 * preferences. It then cleans history and refreshes the result field tables through dbUtil, and
 * creates the storage directory. checkUpdate runs Network.checkUpdate on a new thread and posts
 * the reply to CheckUpdateHandler on the main thread, which either offers a DownloadManager
 * download or reports that the app is up to date. The static members read instance, so they assume
 * onCreate has already run.
 */
package com.dalviria.apex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalviria.zaltavan.rautils.utils.AESUtil;
import com.dalviria.zaltavan.rautils.utils.FileManager;
import com.dalviria.zaltavan.rautils.utils.RAProviderHelper;
import com.dalviria.zaltavan.rautils.utils.RAUtil;
import com.dalviria.util.Network;
import com.dalviria.util.dbUtil;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApexTrackingApplication extends Application implements RAProviderHelper.ProviderHelperDelegate {

    private static ApexTrackingApplication instance;
	/**
	 * Credentials held in memory for the whole process; set by login, restored in onCreate and
	 * blanked by logout.
	 */
	private static String m_user = "";
	private static String m_password = "";
	/**
	 * Set true by login, and reset to false if encrypting the credentials throws; the autologin
	 * restore in onCreate does not set it.
	 */
	public static boolean m_bauthorized = false;
	private boolean personMode = false;
	public boolean shouldCheckCache;
	public static int ncount = 1;

	public boolean  homeactive = false;
	public boolean  historyactive = false;
	public boolean  recentactive = false;



	/**
	 * Updated when an activity is created or resumed, and used as the parent for the progress and
	 * update dialogs.
	 */
	private Activity mCurrentActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Built during field initialization on the thread that constructs the application, so its
	 * messages run on that thread's looper.
	 */
	private Handler handler = new CheckUpdateHandler(this);
	/**
	 * True by default; checkUpdate overwrites it and the handler sets it back to true after each
	 * reply, so each non-silent check has to ask for it again.
	 */
	private boolean mSilence = true;
	
	/**
	 * Holds the application only weakly, so a message still queued does not keep the application
	 * alive.
	 */
	private static final class CheckUpdateHandler extends Handler {

		WeakReference<ApexTrackingApplication> mWeakApp;

		public CheckUpdateHandler(ApexTrackingApplication context) {
			super();
			mWeakApp = new WeakReference<>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 0 is the only message checkUpdate sends.
			if (msg.what == 0) {
				final ApexTrackingApplication app = mWeakApp.get();
				if (app == null) return;
				app.dismissProgressDialog();
				String result = (String) msg.obj;

				// A null reply shows nothing, but mSilence is still reset below.
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						final String ver = json.optString("ver");
						final String url = json.optString("url");
						int errorCode = json.optInt("result", 0);
						String changeLog = json.optString("change_log");
						if (changeLog == null) {
							changeLog = "";
						}
						// Only a reply whose "result" is 2 offers the download; when "result" is
						// missing it counts as 0 and falls to the else branch.
						if (errorCode == 2 && ver != null && url != null) {
							new AlertDialog.Builder(app.mCurrentActivity)
									.setTitle("New version " + ver + " is available")
									.setMessage("Change log:\n\n" + changeLog + "\n\n" + "Do you want to update to the latest version?\n")
									.setPositiveButton("Download",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													app.downloadNewVersionApp(url, ver);
												}
											}
									)
									.setNegativeButton("Later", null)
									.show();
						} else {
							// The up-to-date dialog appears only for a check that the user started
							// with silence false.
							if (!app.mSilence) {
								new AlertDialog.Builder(app.mCurrentActivity)
										.setTitle("Check update")
										.setMessage("you are up to date.")
										.setNegativeButton("Ok", null)
										.show();
							}
						}
					} catch (JSONException e) {
						// Malformed JSON is only logged, and no dialog is shown.
						e.printStackTrace();
					}
				}
				app.mSilence = true;
			}
		}
	}
	
	/**
	 * Enqueues the file at url into the public Downloads folder, with a notification that stays
	 * after completion, and stores the returned task id under "plato" in the "downloadplato"
	 * preferences.
	 */
	private void downloadNewVersionApp(String url, String ver) {
		String name = RAUtil.getApplicationName(this);
		// Returns without enqueuing anything when the application name cannot be read.
		if (url == null || name == null || ver == null) return;
		DownloadManager dm=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		DownloadManager.Request down=new DownloadManager.Request(Uri.parse(url));
		down.setDescription("更新APP");
		down.allowScanningByMediaScanner();
		down.setVisibleInDownloadsUi(true);
		down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		String fileName=url.substring(url.lastIndexOf("/"));
		down.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS,fileName);
		long mTaskId = dm.enqueue(down);
		SharedPreferences sp = this.getSharedPreferences("downloadplato", MODE_PRIVATE);
		sp.edit().putLong("plato", mTaskId).commit();
	}
	
	/**
	 * Only a check that is not silent shows the progress dialog; the network call runs off the
	 * main thread and reads the static instance.
	 */
	public void checkUpdate(boolean silence, String message) {
		if (!silence)
			showProgressDialog(message);
		mSilence = silence;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String result = Network.checkUpdate(instance);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// the next check shows a new dialog on the activity then in front
		mProgressDialog = null;
	}
	
	/**
	 * Reuses the existing dialog when one exists and otherwise builds one on mCurrentActivity; it
	 * cannot be cancelled, so only dismissProgressDialog removes it.
	 */
	public void showProgressDialog(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mCurrentActivity);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	} 
	
	/**
	 * Both accessors return the same object, which is null until onCreate assigns it.
	 */
	public static ApexTrackingApplication getInstance()
    {
		return instance;
	}

	public static ApexTrackingApplication get_instance()
    {
		return instance;
	}

	public static String get_user()	{
		return m_user.toLowerCase();
	}

	public static String get_pass()	{
		return m_password;
	}

	/**
	 * Sets the credentials in memory first, then stores them encrypted under two fixed key strings
	 * together with autologin=true.
	 */
	public static void login (String _user, String _password) {
		m_user = _user;
		m_password = _password;
		m_bauthorized = true;
		SharedPreferences saveUserPass = instance.getSharedPreferences("Apex", MODE_PRIVATE);
		SharedPreferences.Editor editor = saveUserPass.edit();
	    try {
			editor.putString("user", AESUtil.encrypt128("apexu",m_user));
			editor.putString("password", AESUtil.encrypt128("apexp",m_password));
			editor.putBoolean("autologin", true);
		} catch (Exception e) {
			editor.putString("user", null);
			editor.putString("password", null);
			editor.putBoolean("autologin", false);
			m_bauthorized = false;
			e.printStackTrace();
		}
	    // commit writes synchronously, so the values are on disk before login returns.
	    editor.commit();
	}

	/**
	 * Clears memory and person mode, but in preferences it only turns off the autologin flag; the
	 * encrypted values stay stored.
	 */
	public static void logout() {	    
		m_user = "";
		m_password = "";
		m_bauthorized = false;
		instance.setPersonMode(false);
		SharedPreferences saveUserPass = instance.getSharedPreferences("Apex", MODE_PRIVATE);
		SharedPreferences.Editor editor = saveUserPass.edit();
		editor.putBoolean("autologin", false);
	    editor.commit();
	}

    @Override
    public void onCreate() {
        super.onCreate();

		// Tracks the activity in front; every other callback is left empty.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity,
										  Bundle savedInstanceState) {
				mCurrentActivity = activity;
				// Reset the app configuration (and locale) to defaults
				Resources resources = getInstance().getResources();
				Configuration config = new Configuration();
				config.setToDefaults();
				resources.updateConfiguration(config, resources.getDisplayMetrics());
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				mCurrentActivity = activity;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
													Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}
		});

		// Reset the app configuration (and locale) to defaults
		Resources resources = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		resources.updateConfiguration(config, resources.getDisplayMetrics());

        // Activities are created only after onCreate returns, so the callbacks above already see
        // the instance assigned here.
        instance = this;
		SharedPreferences app_preferences = instance.getSharedPreferences("Apex", MODE_PRIVATE);
		if (app_preferences.getBoolean("autologin", false)) {
			String temp_pass = "";
			String temp_user = app_preferences.getString("user", "");
			temp_pass = app_preferences.getString("password", "");
			try {
				// Each field is decrypted only when its stored text is non-empty; if decryption
				// throws, the remaining field keeps its default.
				if (!TextUtils.isEmpty(temp_user) ) m_user = AESUtil.decrypt128("apexu", temp_user);
				if (!TextUtils.isEmpty(temp_pass)) m_password = AESUtil.decrypt128("apexp", temp_pass);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	// Each OpenDB/CloseDB pair wraps a single step, so the delete finishes and closes before
    	// the update opens the database again.
    	dbUtil.cleanhistory();
    	SQLiteDatabase db = dbUtil.OpenDB(get_instance(), null, true);
    	dbUtil.deleteResultFields(db);
    	dbUtil.CloseDB(db);
    	db = dbUtil.OpenDB(get_instance(), null, true);
    	dbUtil.updateResultDisplayFields(db);
    	dbUtil.CloseDB(db);

        createAppStorageDir();
    }
    
    /**
     * The result of mkdirs is ignored, so a directory that already exists is not an error.
     */
    public void createAppStorageDir() {
    	String dir = getDocumentDir();
    	File storageDir = new File(dir);
    	storageDir.mkdirs();
    }

	/**
	 * Appends the application name directly to the SD card root, with no separator added here.
	 */
	public String getDocumentDir() {
		return FileManager.SDCardRoot() + RAUtil.getApplicationName(
				this.getApplicationContext());
	}

	public static void startalarm() {
    }

	public boolean getPersonMode() {
		return personMode;
	}

	public void setPersonMode(boolean mode) {
		personMode = mode;
	}

	@Override
	public String getProviderAuthorities() {
		return "com.dalviria.apex.fileprovider";
	}

}
