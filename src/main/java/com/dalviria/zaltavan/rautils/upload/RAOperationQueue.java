package com.dalviria.zaltavan.rautils.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RAOperationQueue 
{
	public interface OperationCallback
	{
		public Boolean operate( Bundle taskinfo );
		public void operateFinish( Bundle taskinfo );
	}
	
	OperationCallback execCallback;
	
	private ConcurrentLinkedQueue<Bundle> queue = new ConcurrentLinkedQueue<Bundle>();
	public int MaxThread = 3;
	private ExecutorService es = Executors.newCachedThreadPool();
	// Workers submitted and not yet ended, and whether a task of theirs ended in error since the
	// last completion broadcast; both are shared by all workers.
	private int workers = 0;
	private boolean wrong = false;
	Context applicationContext;
	
	public RAOperationQueue( Context appContext )
	{
		if ( appContext == null )
    	{
			throw new IllegalArgumentException("applicationContext can't be null"); 
    	}

		applicationContext = appContext;
	}
	
	public synchronized void addOperation( Bundle operation )
	{
		queue.offer( operation );
		
		// New workers are only added while fewer than MaxThread are running. They are counted
		// here on submit, as the executor's active count lags behind submit.
		while ( workers < MaxThread )
		{
			workers++;
			es.submit( new Runnable() {
	            @Override
				public void run()
	            {
	        		// A worker drains the shared queue. When operate returns true the task goes
	        		// back to the tail, so it keeps cycling until operate returns false.
	        		while (queue.isEmpty() == false )
	        		{
	        			Bundle task = queue.poll();
	        			// Another worker may have taken the last task since the check above.
	        			if ( task == null ) break;
	        			
	        			System.out.println("running " + " tid=" + Thread.currentThread().getId());

						//将此线程记录在task里面
						task.putLong("tid", Thread.currentThread().getId());
	        			if ( execCallback.operate(task) == true )
	        			{
	        				//如果operate返回true，则放到队列尾部
	        				queue.offer(task);
	        			}
	        			else 
						{
							//operate 返回false 则视任务结束
							task.remove("tid");
							execCallback.operateFinish( task );

							if( RAUploadManager.TaskStatus.values()[task.getInt("status", 0)] == RAUploadManager.TaskStatus.TaskStatusError )
							{
								wrong = true;
							}
	        			}

	        			System.out.println("     finish " + " tid=" + Thread.currentThread().getId());

	        		}
	        		
					// Only the last worker to end sends the completion broadcast. The wrong flag
					// covers the tasks of every worker since the last broadcast.
					synchronized(RAOperationQueue.this) {
						// 通知上传完成
						if( --workers == 0 )
						{
							Intent intent = new Intent( "ZALTAVAN.RAImage.UPLOAD_COMPLETE" );
							if( wrong == true )
							{
								intent.putExtra("result", "error");
							}
							else
							{
								intent.putExtra("result", "finish");
							}
							applicationContext.sendBroadcast(intent);
							wrong = false;
							Log.e("Finish_msg", "run: -----------task finish" );
						}
					}
	        	}					
	        });
		}
		
	}
}
