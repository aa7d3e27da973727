/*
 * Keeps a saved list of upload tasks and feeds the runnable ones to an RAOperationQueue, whose
 * worker threads call back into operate and operateFinish. Each task is a Bundle holding path,
 * url, params, status, progress, msg and retry fields. The list is loaded from preferences at
 * construction and written back after changes, as Base64 of a serialized list of JSON strings.
 * operate uploads one file through Network.uploadFileJSON, records the outcome and returns true to
 * requeue the task for an automatic retry after a growing delay. Network state gates whether tasks
 * start, and stopAllTasks only raises a cancel flag that the running upload reads.
 */
package com.dalviria.zaltavan.rautils.upload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import android.media.MediaScannerConnection;

import com.dalviria.zaltavan.rautils.utils.Network;
import com.dalviria.zaltavan.rautils.utils.RAUtil;
import com.dalviria.zaltavan.rautils.utils.dbgUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RAUploadManager 
{
	/**
	 * Volatile, so the unlocked first check in sharedManager never sees a partly built instance.
	 */
	private static volatile RAUploadManager instance = null;
	
    /**
     * Stored in each task as an ordinal under "status" and read back through values()[ordinal], so
     * reordering these constants changes the meaning of saved tasks.
     */
    public enum TaskStatus
    {
    	TaskStatusStop,									//停止
    	TaskStatusStart,								//开始
    	TaskStatusError, 								//错误
    	TaskStatusWait, 								//等待开始（部分情况为等待数秒后自动重试）
    	TaskStatusFinish								//结束（已完成）
    };
    
    public enum QueueStatus
    {
    	QueueStatusDefault,								//初始状态
    	QueueStatusAdd,									//添加新任务后的状态
    	QueueStatusError,								//队列中存在处于TaskStatusError的任务
    	QueueStatusFinishWithError,						//队列完成（有产生失败的task）
    	QueueStatusFinish								//队列完成（没有产生失败的task）
    };
    
	/**
	 * Added to a task's own retry_waiting on each attempt while that value is below 20 minutes,
	 * with a cap of 1200 in operate, so successive waits run 0, 300, 600, 900, 1200, 1200 seconds.
	 */
	private int retryWaiting = 300;								//每次重试前增加的等待时间（秒）
	/**
	 * Compared with the task's "retry" counter: with 5, failures at counts 0 to 4 are requeued,
	 * and the failure at count 5 becomes TaskStatusError.
	 */
	private int maxRetry = 5;								//最大重试次数
	private boolean wifiOnly = false;						//仅WiFi状态才能进行上传
	private boolean removeFinish = false;					//完成后自动删除任务
	private boolean removeError = false;					//发生错误后自动删除任务
	private boolean monitorNetwork = false;					//监视网络变化
	/**
	 * Read from the "newtask_status" preference as an ordinal; addTasks starts new tasks only when
	 * this is TaskStatusWait.
	 */
	public TaskStatus newtaskStatus = TaskStatus.TaskStatusWait;	//新加进来的任务是需要等待，还是直接停止
	/**
	 * Set when monitoring sees the network drop, so that the next connected notification restarts
	 * waiting and stopped tasks.
	 */
	private boolean isNotReachable;							//判断网络是否能用
	
	/**
	 * Read and changed both by callers and by the queue's worker threads; positions sent to
	 * updateCell come from indexOf and are -1 once a task has left the list.
	 */
	private ArrayList<Bundle> arr_queue;				//上传任务队列	
	private RAOperationQueue operation_queue;				//多线程队列控制
	private Context  applicationContext;
	
	/**
	 * Starts true and is set only by networkStateChanged; while false, operate stops each task it
	 * takes without uploading.
	 */
	private boolean isConnected = true;


	/**
	 * Both methods are called from the queue's worker threads as well as the caller's thread, so
	 * an implementation that touches views has to move to the main thread itself.
	 */
	public interface UIUpdateListener
	{
		public void updateCell( long id, Bundle taskinfo );
		public void updateList( ArrayList<Bundle> arr_queue );
	}
	
	public UIUpdateListener uiUpdateListener;
	
	/**
	 * Returns null if the first call passes a null context; once the instance exists, the argument
	 * is ignored.
	 */
	public static RAUploadManager sharedManager( Context applicationContext )
	{
		if ( instance == null )
    	{
    		synchronized ( RAUploadManager.class )
    		{
    			if (instance == null && applicationContext != null )
    			{
    				instance = new RAUploadManager( applicationContext );
    			}
    		}
    	}

    	return instance;
	}
	
	/**
	 * Order matters: settings are read, the queue and its callbacks are built, saved tasks are
	 * loaded, and only then are unfinished ones started.
	 */
	private RAUploadManager( Context applicationContext )
	{
    	if ( applicationContext == null )
    	{
    		throw new IllegalArgumentException("applicationContext can't be null"); 
    	}
    	
    	this.applicationContext = applicationContext;
    	
		//读取配置
    	SharedPreferences sp = RAUtil.unProtectedPreferences(this.applicationContext, "UploadManager");
    	if ( sp != null )
    	{
    		boolean auto_upload = sp.getBoolean("auto_upload", false );
    		removeFinish = sp.getBoolean("auto_rm_finish", false );
    		removeError = sp.getBoolean("auto_rm_error", false );
    		wifiOnly = sp.getBoolean("wifi_only", false );
			monitorNetwork = sp.getBoolean("monitor_network", false );
    		maxRetry = sp.getInt("retry_count", 5 );
    		sp.getInt("max_thread", 3 );
    		
    		// A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException
    		// here.
    		newtaskStatus = TaskStatus.values()[sp.getInt("newtask_status", TaskStatus.TaskStatusWait.ordinal() ) ];
    	}
    	
    	//创建多线程操作队列
    	operation_queue = new RAOperationQueue( applicationContext );

    	operation_queue.execCallback = new RAOperationQueue.OperationCallback()
		{
			@Override
			public Boolean operate(final Bundle taskinfo)
			{
				JSONObject response;
				boolean isretry = false;
				// Uses the last state recorded by networkStateChanged; the task ends as stopped
				// and is not requeued.
				if( isConnected == false)
				{
					taskinfo.putInt("status", TaskStatus.TaskStatusStop.ordinal());
					taskinfo.putDouble("progress", 0);
					taskinfo.putString("msg", "");

					if (uiUpdateListener != null)
					{
						int position = arr_queue.indexOf(taskinfo);
						uiUpdateListener.updateCell(position, taskinfo);
					}
					return false;
				}
				
				String filePath = taskinfo.getString("path");//路径
				taskinfo.putInt("status", TaskStatus.TaskStatusStart.ordinal()); //先设置为TaskStatusStart状态，开始操作
				String url = taskinfo.getString("url");  //地址
				int retry_waiting = taskinfo.getInt("retry_waiting", 0);
				int waitSeconds = retry_waiting;	//本次等待时间，下次等待时间在此基础上增加
				// Example: a task stored with 600 waits 600 seconds now and stores 900 for next
				// time; one stored with 1200 gives 20.0, fails the test and stays at 1200.
				if(  (double)retry_waiting/60 < 20)
				{
					retry_waiting += retryWaiting;
				}
				if( retry_waiting  > 1200)
				{
					retry_waiting  = 1200;
				}
				taskinfo.putInt("retry_waiting", retry_waiting);
				
				try {
                    Thread.currentThread();
                    // The sleep holds one of the queue's worker threads for the whole wait, so
                    // waiting tasks can occupy every worker.
                    Thread.sleep(waitSeconds*1000);		//等待重试前的休眠时间
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}		
				
				// A stop during the wait keeps its cancel flag: startTask clears it when the task
				// is started again.
				taskinfo.putInt("status", TaskStatus.TaskStatusStart.ordinal());
				
				taskinfo.remove("msg");

				// interupt returns the cancel flag raised by stopAllTasks, giving the upload a way
				// to stop early; progress is pushed to the listener as it arrives.
				response = Network.uploadFileJSON(filePath, url, taskinfo.getBundle("params"),
						new Network.FileUploadListener() {
							@Override
                            public boolean interupt()
                            {
                                return taskinfo.getBoolean("iscancel", false);
                            }

                            @Override
                            public void onProgress(long total_send, double percent)
                            {
                                synchronized (this)
								{

									taskinfo.putDouble("progress", percent);
									if (uiUpdateListener != null)
									{
										int position = arr_queue.indexOf(taskinfo);
										uiUpdateListener.updateCell(position, taskinfo);
									}
                                }
                            }

                            @Override
                            public void onFinish(int respCode, String respData) {

                            }

                            @Override
                            public double percent_step() {
                                return 3;
                            }

                        });
	            
	            try {
					int result = response.getInt("result");
					// A result of 2 is success; -50 also counts as finished, but its "warning:"
					// message makes operateFinish keep the source file.
					if( result == 2 || result == -50 )
		            {
	            		taskinfo.putInt("status", TaskStatus.TaskStatusFinish.ordinal());
	            		if( result == 2 )
	            		{
	            			taskinfo.putString("msg", "upload successful");
	            		}
	            		else
	            		{
	            			taskinfo.putString("msg", "warning: " + response.getString("msg"));
	            		}
		            }
		            else
		            {	//如果不成功，以后还是可以重试的
		            	// Once the counter reaches maxRetry, the failure is final and the task
		            	// will not be requeued.
		            	if( taskinfo.getInt("retry", 0) >= maxRetry )
		            	{
                            taskinfo.putInt("status", TaskStatus.TaskStatusError.ordinal());
							taskinfo.putDouble("progress", 0);
		            		taskinfo.putString("msg", response.getString("msg"));
		            	}
		            	else
		            	{
		            		taskinfo.putInt("retry", taskinfo.getInt("retry", 0) +1);
		            		taskinfo.putDouble("progress", 0);
		            		
		            		// A cancelled task ends as stopped rather than being retried, even if
		            		// the network is up.
		            		if( taskinfo.getBoolean("iscancel", false) == true )
		            		{	//如果被取消了，则认为此操作主动停止
		            			taskinfo.putInt("status", TaskStatus.TaskStatusStop.ordinal());
		            			taskinfo.putString("msg", "");
		            		}
		            		else
		            		{
								boolean isUpdateNetState = false;
								ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
								// Refreshes isConnected from the current network, which with
								// monitoring on can also stop or restart tasks.
								networkStateChanged(activeNetwork);
								if(isConnected)
								{
									isUpdateNetState = true;
								}
		            			// This is the only branch that sets isretry, so every other
		            			// outcome ends the task.
		            			if (isUpdateNetState == true )
		            			{	//网络仍然连接，且重试次数少于最大重试次数
		            				taskinfo.putInt("status", TaskStatus.TaskStatusWait.ordinal()); //还没重试到最大次数，保持正在操作的状态
		            				taskinfo.putString("msg", "connection lost, retry...");
		            				isretry = true; //return true表示会自动重试
		            			}
		            			else
		            			{	//稍候可以手动重试
		            				taskinfo.putInt("status", TaskStatus.TaskStatusStop.ordinal());
		            				taskinfo.putString("msg", "");
		            			}
		            		}
		            	}
		            }
				}
	            catch (JSONException e)
	            {
                    taskinfo.putInt("status", TaskStatus.TaskStatusError.ordinal());
					taskinfo.putDouble("progress", 0);
	            	taskinfo.putString("msg", "can not upload, please contact administrator.");
					e.printStackTrace();
				} finally {
                    // Runs on every outcome of the parse, so the listener always sees the task's
                    // final status, progress and msg.
                    synchronized (this) {

                        if (uiUpdateListener != null) {
                            int position = arr_queue.indexOf(taskinfo);
                            uiUpdateListener.updateCell(position, taskinfo);
                        }
                    }
                }

				return isretry;
			}

			@Override
			public void operateFinish(Bundle taskinfo)
			{
				TaskStatus bundleStatus = TaskStatus.values()[taskinfo.getInt("status", 0)];
				
				String filePath = filePath(taskinfo);
	    		File oldFile = new File(filePath);
	        	// Deletes the source only after a finished upload with no warning, then scans the
	        	// old path so the media store drops the removed file.
	        	if ( oldFile.exists() == true && taskinfo.getInt("status") == TaskStatus.TaskStatusFinish.ordinal()
	        			&& taskinfo.getString("msg").indexOf("warning:") < 0 )	//成功后还没有警告
	        	{
                    String oldpath = oldFile.getAbsolutePath();
	        		oldFile.delete();
                    MediaScannerConnection.scanFile(applicationContext, new String[]{oldpath}, null, null);
	        	}
				//如果任务完成也要删掉任务
	            boolean isDelTask = false;
	            // Finished tasks that are auto-removed are also broadcast with the whole task
	            // bundle as an extra.
	            if(bundleStatus == TaskStatus.TaskStatusFinish && removeFinish)
	            {
	            	isDelTask = true;
	            	Intent intent = new Intent("com.dalviria.upload.finish_task.notification" );
	            	intent.putExtra("task", taskinfo);
	            	applicationContext.sendBroadcast( intent );
	            }
				else if(bundleStatus == TaskStatus.TaskStatusError && removeError)
	            {
	            	isDelTask = true;
	            }
                synchronized (this) {
                    if( isDelTask == true )
                    {
                        // removeTask also saves the list, sends the count change and refreshes the
                        // listener, so no separate saveTasks call is needed here.
                        removeTask(taskinfo); //调用删除的时候，会自动保存队列
                        arr_queue.remove(taskinfo);
                        if (uiUpdateListener != null)
                        {
                            uiUpdateListener.updateList(arr_queue);
                        }
                    }
                    else
                    {
                        // Tasks that stay in the list still have their new status saved.
                        saveTasks();
                    }
                }
			}
		};
     
    	// arr_queue is still null at this point, so this call returns at once.
    	stopAllTasks();
    	
    	//读取任务
    	arr_queue = new ArrayList<Bundle>();
    	
        sp = RAUtil.unProtectedPreferences(this.applicationContext, "UploadManager");
        
		try
		{
			String result;
			// Holds a Base64 string of a serialized ArrayList of JSON strings, one per task, as
			// written by saveTasks.
			result = sp.getString("task_list", "");
			
			if( result.length() > 0 )
			{
				byte[] base64Bytes = Base64.decode(result, Base64.DEFAULT);
				
				ByteArrayInputStream buf = new ByteArrayInputStream(base64Bytes);
	            ObjectInputStream ois;
			
	            ois = new ObjectInputStream(buf);
				ArrayList<String> savelist = (ArrayList<String>) ois.readObject();
				// A parse error stops loading at that element; tasks added before it stay in the
				// list.
				for ( Object t : savelist )
				{

					JSONObject json = new JSONObject((String) t);
					arr_queue.add( RAUtil.Json2Bundle(json) );
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		//启动队列
		for ( Bundle task : arr_queue )
		{
			// Finished and error tasks are kept idle; every other status, including stopped, goes
			// through startTask and its network check.
			TaskStatus status = TaskStatus.values()[task.getInt("status", 0)];
			if ( status != TaskStatus.TaskStatusFinish && status != TaskStatus.TaskStatusError )
			{
				startTask( task );
			}

		}    
	}
	
	private String filePath( Bundle task )
	{
		return task.getString("path", "" );
	}

	/**
	 * Carries no extras; receivers must read the list again to learn the new count.
	 */
	private void taskCountChanged()
	{
		Intent intent = new Intent("com.dalviria.upload.count.change.notification" );
		applicationContext.sendBroadcast( intent );
	}
	
	/**
	 * The list is extended and saved under the manager's lock before the count broadcast; with any
	 * other newtaskStatus the tasks keep whatever status they already carry.
	 */
	public void addTasks( ArrayList<Bundle> tasks )
	{
		synchronized(this) {
			arr_queue.addAll( tasks );
			saveTasks();
		}
		
		taskCountChanged();

		if ( newtaskStatus == TaskStatus.TaskStatusWait)
		{
			for ( Bundle t : tasks )
			{
				startTask(t);
			}
		}
	}
	
	/**
	 * Collects finished and error tasks first and removes them in one batch, so the list is not
	 * changed while it is iterated.
	 */
	public void clearTask()
	{
		ArrayList<Bundle> removelist = new ArrayList<Bundle>();
		for ( Bundle task : arr_queue )
		{
			if (TaskStatus.values()[task.getInt("status", 0)] == TaskStatus.TaskStatusFinish ||
					TaskStatus.values()[task.getInt("status", 0)] == TaskStatus.TaskStatusError )
			{
				removelist.add( task );
			}
		}
		
		removeTasks(removelist);
	}
	
	/**
	 * Returns the live list that worker threads also read, not a copy.
	 */
	public ArrayList<Bundle> get_arr_queue()
	{
		return arr_queue;
	}
	
	/**
	 * Example with monitoring on: a null NetworkInfo clears isConnected, sets isNotReachable and
	 * cancels tasks; a later CONNECTED WiFi notification restarts waiting and stopped tasks and
	 * clears the flag.
	 */
	public synchronized void networkStateChanged(NetworkInfo networkInfo)
	{
		isConnected = false;

		boolean hasNetwork = networkInfo != null;
		NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
		if( hasNetwork )
		{
			state = networkInfo.getState();
			if(hasNetwork && state == NetworkInfo.State.CONNECTED)
			{
				isConnected = true;
			}
		}

		if(monitorNetwork)
		{
			if( !isConnected )
			{
				isNotReachable = true;
				
				stopAllTasks();
			}
			else
			{
                int mNetWorkType = networkInfo.getType();

                // Ethernet is accepted alongside WiFi when wifiOnly is set.
                if( wifiOnly && mNetWorkType != ConnectivityManager.TYPE_WIFI && mNetWorkType != ConnectivityManager.TYPE_ETHERNET)
                {
                    stopAllTasks();
                }
				else if ( isNotReachable == true )
				{	//自动重试

					if (arr_queue != null)
					{
						for (Bundle t : arr_queue)
						{
							int status = t.getInt("status");
							if (status == TaskStatus.TaskStatusWait.ordinal() || status == TaskStatus.TaskStatusStop.ordinal())
							{ //重新开始上传队列中的等待项、停止项
								startTask(t);
							}
						}

						if (uiUpdateListener != null)
							uiUpdateListener.updateList(arr_queue);
         			}
     				
     			}
     			// Cleared on any connected notification, including the one that stopped tasks for
     			// not being WiFi.
     			isNotReachable = false;
			}
		}
		else
		{	//如果没有网络监控，只在仅WiFi时停止任务
			// Without monitoring, a lost connection is only logged; operate then stops each task
			// it takes while isConnected is false.
			if( isConnected == false)
			{
				dbgUtil.Logd("Current Network info", "not Connected!State="+state);
			}
			else
			{
                int mNetWorkType = networkInfo.getType();

                if( wifiOnly == true && mNetWorkType != ConnectivityManager.TYPE_WIFI && mNetWorkType != ConnectivityManager.TYPE_ETHERNET)
                {
                    stopAllTasks();
                }

			}
		}
	}
	
	/**
	 * Besides removal it saves the list, sends the count broadcast and deletes the source file
	 * only when the task had finished.
	 */
	public void removeTask( Bundle task )
	{
		synchronized(this) {
			arr_queue.remove(task);
			taskCountChanged();
			saveTasks();
			
			String filePath = filePath(task);
    		File oldFile = new File(filePath);
        	if ( oldFile.exists() == true && task.getInt("status") == TaskStatus.TaskStatusFinish.ordinal() )	//结束了才考虑删除源文件，否则还能继续
        	{
                String oldpath = oldFile.getAbsolutePath();
                oldFile.delete();
                MediaScannerConnection.scanFile(applicationContext, new String[]{oldpath}, null, null);
        	}
			
			if (uiUpdateListener != null)
				uiUpdateListener.updateList(arr_queue);
		}
	}
	
	/**
	 * Same steps as removeTask, with one save and one broadcast for the whole batch.
	 */
	public void removeTasks( List<Bundle> tasks )
	{
		synchronized(this) {
			arr_queue.removeAll(tasks);				
			taskCountChanged();
			saveTasks();
	
			for ( Bundle task : tasks )
			{
				
				String filePath = filePath(task);
	    		File oldFile = new File(filePath);
	        	if ( oldFile.exists() == true && task.getInt("status") == TaskStatus.TaskStatusFinish.ordinal() )	//结束了才考虑删除源文件，否则还能继续
	        	{
                    String oldpath = oldFile.getAbsolutePath();
	        		oldFile.delete();
                    MediaScannerConnection.scanFile(applicationContext, new String[]{oldpath}, null, null);
	        	}
			}
			
			if (uiUpdateListener != null)
				uiUpdateListener.updateList(arr_queue);
			
		}
	}
	
	/**
	 * Writes every task as JSON inside a serialized list encoded in Base64; commit writes
	 * synchronously, and any exception is printed, leaving the previously saved list in place.
	 */
	public void saveTasks()
	{
		SharedPreferences sp = RAUtil.unProtectedPreferences(this.applicationContext, "UploadManager");
		
		SharedPreferences.Editor edit = sp.edit();
		
        try {
    		
            ArrayList<String> list = new ArrayList<String>();

    		for ( Bundle task : arr_queue )
    		{    				
    			String json = RAUtil.Bundle2Json(task).toString();

    			list.add( json );
    		}
    		
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(list);
            
            byte[] base64Bytes = Base64.encode(bos.toByteArray(), Base64.DEFAULT);
            
        	edit.putString( "task_list", new String(base64Bytes));
    	
	        edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the cancel flag first, so an earlier stopAllTasks does not interrupt the new run.
	 */
	public void startTask( Bundle task )
	{
		task.putBoolean("iscancel", false);
		boolean canStart = true;
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
        {
        	dbgUtil.Logd("Current Network info", "can not get Active NetworkInfo!");
        	canStart = false;
        }
        else
        {
        	NetworkInfo.State state = activeNetwork.getState();
        	
			if (state != NetworkInfo.State.CONNECTED)
			{
				dbgUtil.Logd("Current Network info", "not Connected!State="+state);
	        	canStart = false;
			}
        	
        	// The type is checked even when the state is not CONNECTED; for example, a connected
        	// mobile network with wifiOnly set still leaves canStart false.
        	int type = activeNetwork.getType();
            if (type != ConnectivityManager.TYPE_WIFI && type != ConnectivityManager.TYPE_ETHERNET )
            {
    	    	if (wifiOnly)
    	    	{
    	    		canStart = false;
    	    	}
            }
        }
        
        if( canStart == true )
        {
        	// Resetting the wait makes the first attempt upload at once; the retry counter is left
        	// as it was.
        	task.putInt("retry_waiting", 0);
        	task.putInt("status", TaskStatus.TaskStatusWait.ordinal());
        	
    		operation_queue.addOperation(task);
        }
        else
        {
        	// A task that cannot start is marked stopped and is not queued; a later start must go
        	// through startTask again.
        	task.putInt("status", TaskStatus.TaskStatusStop.ordinal());
        	
			if (uiUpdateListener != null)
        	{
				int position = arr_queue.indexOf(task);
				uiUpdateListener.updateCell(position, task);
        	}
        }
	}

	/**
	 * Only raises the cancel flag on started and waiting tasks; their status changes when operate
	 * next handles them, and the listener's updateList runs once for each such task.
	 */
	public void stopAllTasks()
	{
		if ( arr_queue == null )
		{
			return;
		}
		
		//需要停止正在操作中，和等待中的任务
		for ( Bundle task : arr_queue )
		{
			if ( task.getInt("status") == TaskStatus.TaskStatusStart.ordinal() ||
					task.getInt("status") == TaskStatus.TaskStatusWait.ordinal()   )
			{
				task.putBoolean("iscancel", true);
				if (uiUpdateListener != null)
				{
					uiUpdateListener.updateList(arr_queue);
				}
			}
		}
	}
	
}
