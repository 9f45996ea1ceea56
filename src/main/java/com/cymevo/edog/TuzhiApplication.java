/*
 * A plain object wrapping a Context, not an Application subclass, that drives the app's lifecycle
 * from outside. onCreate publishes the instance, registers a receiver for the close action and
 * sets up UpDownManager with an xmap directory. startTuzhiService launches TuzhiService, and
 * Edogexit or stopTuzhiService tear it down. State is shared through static fields: the tracked
 * activity list, a cached WindowManager, and TuzhiService's window visibility flags, which the
 * remove methods reset.
 */
package com.cymevo.edog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.cymevo.edog.utils.UpDownManager;

import java.util.ArrayList;
import java.util.List;

public class TuzhiApplication {
	private static final String TAG = TuzhiApplication.class.getSimpleName();
	
	/**
	 * Set only in onCreate, so getIntance returns null until onCreate has run.
	 */
	public static TuzhiApplication mTuzhiApplication;
	
	public static Object mlock=new Object();		
	/**
	 * Fetched lazily from whichever context first reaches a remove method, then reused.
	 */
	private static WindowManager mWindowManager;
	public static final String POWER_OFF_RADAR_ACTION = "landsem.intent.action.RADAR_POWER_OFF";

	public static TuzhiApplication getIntance(){

		return mTuzhiApplication;
	}
	/**
	 * Assigned only by startTuzhiService, and both stop paths skip stopService while it is still
	 * null.
	 */
	private Intent serviceIntent;
	private Context thiz;
	
	
	public TuzhiApplication(Context thiz)
	{
		this.thiz=thiz;
	}
	/**
	 * Handles only the close action registered in onCreate; an intent with no action, or with any
	 * other action, does nothing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
	
	    @Override
	    public void onReceive(Context context, Intent i)
	    {
	    	if(i.getAction()==null) return;
	    		if(i.getAction().equals("com.dx.intent.colse_edog"))
	    		{
	    			Edogexit();
	    		}
	  
	    }
	};
	
	
/**
 * Clears the background flag and broadcasts radar power-off before finishing the tracked
 * activities, then stops the service and removes each floating window whose visibility flag is
 * set.
 */
public void Edogexit()
{
	Log.e("dd","send power off ");
	TuzhiService.sBackgroundRunning=false;//后台状态标志
	Intent intent =  new Intent();  
	intent.setAction(POWER_OFF_RADAR_ACTION); 
	thiz.sendBroadcast(intent); 
	
	exit();
   if(serviceIntent!=null) 
	  thiz. stopService(serviceIntent);
   
	if(TuzhiService.speedfvIsVisible)
	{
		removeSpeedWindow(thiz,TuzhiService.mSpeedFloatLayout);
	}
	if(TuzhiService.radarfvIsVisible)
	{
        removeRadarWindow(thiz,TuzhiService.mRadarFloatLayout);
	}
	
}	
	//判断某个service是否还存活
    public boolean isServiceRunning(String className)  
    {    
        // Matches the fully qualified class name against at most 100 running services, and returns
        // false when none match.
        ActivityManager myManager = (ActivityManager) thiz.getSystemService(Context.ACTIVITY_SERVICE);    
        ArrayList<ActivityManager.RunningServiceInfo> runningService =     
                (ArrayList<ActivityManager.RunningServiceInfo>) myManager.getRunningServices(100); 
        for(int i = 0 ; i<runningService.size();i++)  
        {    
            if(runningService.get(i).service.getClassName().toString().equals(className))  
            {    
                return true;     
            }    
        }    
        return false;    
    }  
	public static void addActivity(Activity activity)  
	{  
		mList.add(activity);  
	}  
	/**
	 * Static and shared by all instances; addActivity appends without checking for duplicates.
	 */
	public static List<Activity> mList = new ArrayList<Activity>();  

	public static void exit()   
	{  

		// If finishing one activity throws, the rest of the loop and the clear are skipped, and
		// the exception is only printed.
		try
		{  
			for (Activity activity : mList)  
			{  
				if (activity != null)  {
					activity.finish();}  

			}  

			mList.clear();

		} catch (Exception e)  
		{  
			e.printStackTrace();  


		}  
	}  

	/**
	 * Compares the app's package name, trimmed and case-insensitively, with the package of the top
	 * activity in the most recent task.
	 */
	public static boolean isCurrent(Context context)
	{
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null)
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if (packageName.trim().equalsIgnoreCase(
					topActivity.getPackageName().trim()))
			{
				return true;
			} 
		}


		return false;
	}

	/**
	 * Broadcasts an intent whose action is the given string, with no extras.
	 */
	public  static void operateFloatView(Context context,String floatWhat)
	{
		Intent intent =  new Intent();  
		intent.setAction(floatWhat); 
		context.sendBroadcast(intent); 

	}
	public static void removeRadarWindow(Context context, View view)
	{

		if (mWindowManager == null)
		{
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}
		// The view is removed only while the flag marks it shown; the flag is cleared either way,
		// so a second call does nothing.
		if (view != null&&TuzhiService.radarfvIsVisible)
		{
			mWindowManager.removeView(view);

		}
		TuzhiService.radarfvIsVisible=false;

	}
	public static void removeSpeedWindow(Context context, View view)
	{

		if (mWindowManager == null)
		{
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}
		// Same guard as the radar window, applied to the speed window and its own flag.
		if (view != null&&TuzhiService.speedfvIsVisible)
		{
			mWindowManager.removeView(view);

		}
		TuzhiService.speedfvIsVisible=false;

	}

	public void onCreate()
	{

		Log.d(TAG, "TuzhiApplication  come into oncreate");
		mTuzhiApplication = TuzhiApplication.this;

		IntentFilter filter=new IntentFilter();
		filter.addAction("com.dx.intent.colse_edog");
		thiz.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		UpDownManager upDownManager =null;
		// Up to SDK 29 the directory is the external storage root plus "/xmap"; later versions use
		// the app's files directory, for example ".../files/xmap".
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
		{
			 upDownManager=new UpDownManager();
			upDownManager.AddUpinit(thiz, Environment
					.getExternalStorageDirectory().getAbsolutePath()+"/xmap");

		}else{

			 upDownManager=new UpDownManager();
			upDownManager.AddUpinit(thiz,thiz.getFilesDir()+"/xmap");

		}
		

	}

	public void startTuzhiService()
	{
		serviceIntent=new Intent(thiz, TuzhiService.class);
		 if (Build.VERSION.SDK_INT >= 26)
		 {
             //android8.0使用startForegroundService启动前台服务，8.0以下使用startService
       
				 CompatHelper.startForegroundService(thiz, serviceIntent);
		 }
		 else
		 {
			 thiz.startService(serviceIntent);
		 }

	}
	/**
	 * Unlike Edogexit, this leaves the activities, the radar window and the background flag
	 * untouched, and removes only the speed window.
	 */
	public void stopTuzhiService()
	{
		if(serviceIntent!=null) thiz.stopService(serviceIntent);
		
		if(TuzhiService.speedfvIsVisible)
		{
			removeSpeedWindow(thiz,TuzhiService.mSpeedFloatLayout);
		}

	}
	public void onLowMemory()
	{
		// Only requests a collection; the runtime may ignore it.
		System.gc();
	}
	public void onTerminate()
	{

	}
}
