/*
 * Runs a background service that checks once a minute whether to post one of two reminder
 * notifications. startPushService saves the current time as the login time and starts the service.
 * onCreate loads the hour of the last timed reminder and schedules a runnable that re-posts itself
 * after each check. Both notifications appear only when hjsgwelcom.getAppIsRunning() returns zero
 * or less, and tapping either one opens hjsgwelcom.
 */
package com.garvivik.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;

import com.android.garvivik.chanyou1.R;
import com.android.hjsanguo.hjsgwelcom;

public class PushActivity extends Service
{
	/**
	 * Once this is cleared, the next pass of the runnable calls stopSelf instead of checking.
	 */
	boolean isActive = false;
	Handler handler = null;
	/**
	 * Counts the login reminders posted by this service instance; it is never saved, so a new
	 * instance starts again at zero.
	 */
	int pushDayTipNum = 0;
	/**
	 * Year, month, day and hour of the last timed reminder, saved by savePushTime so a restart
	 * does not repeat a reminder within the same hour.
	 */
	int pushYearNum = 0;
	int pushMonthNum = 0;
	int pushDateNum = 0;
	int pushHourNum = 0;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		isActive = true;
		super.onCreate();
		
		if(null ==  handler)
		{
			handler = new Handler();
		}
		
		if(null != handler)
		{			
			handler.postDelayed(runnable, 60000);
		}
		
		SharedPreferences preference = getSharedPreferences("garvivikData",0);
		pushYearNum = preference.getInt("pushYearNum", 0);
		pushMonthNum = preference.getInt("pushMonthNum", 0);
		pushDateNum = preference.getInt("pushDateNum", 0);
		pushHourNum = preference.getInt("pushHourNum", 0);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		
		if(null != handler)
		{			
			// Android calls onStart on every start request, so each call queues one more check
			// chain beside any already posted.
			handler.postDelayed(runnable, 60000);
		}
	}
	
	public  void savePushTime()
	{
		SharedPreferences preference = getSharedPreferences("garvivikData",0);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("pushYearNum", pushYearNum);
		editor.putInt("pushMonthNum", pushMonthNum);
		editor.putInt("pushDateNum", pushDateNum);
		editor.putInt("pushHourNum", pushHourNum);
		editor.commit();
	}
	
	// Checks once a minute whether a reminder notification is due.
	Runnable runnable = new Runnable()
    {
		@Override
		public void run()
		{
			if(!isActive)
			{
				// This branch does not re-post the runnable, so the minute-by-minute chain ends
				// here.
				stopSelf();
			}
			else
			{
				Time t = new Time();
				t.setToNow();
				
				int year = t.year;
				int month = t.month;
				int date = t.monthDay;
				int hour = t.hour;
				int minute = t.minute;
				
				Long timeSinceLogin = 0L;
				SharedPreferences preference = getSharedPreferences("garvivikData",0);
				Long lastLoginTime = 0L;
				if(null == preference)
				{	
				}
				else
				{
					lastLoginTime = preference.getLong("LOGINTIME", 0);
				}

				// A stored time of 0 means no login was recorded, so timeSinceLogin stays 0 and
				// the login reminder below is skipped.
				if(lastLoginTime > 0)
				{	
					Time tt = new Time();
					tt.set(lastLoginTime);
					timeSinceLogin = t.toMillis(true) - lastLoginTime;
				}
				
				int warmPushType = preference.getInt("WARMPUSHTIPSTYPE", 1);
				int dayLoginPushType = preference.getInt("DAYLOGINPUSHTIPSTYPE", 1);
				
				if(warmPushType == 1)
				{	
					// Matching all four parts against the last fired hour stops the per-minute
					// check from firing twice in one hour, and saving before notifying keeps that
					// true across restarts.
					if((pushYearNum != year || pushMonthNum != month || pushDateNum != date || pushHourNum != hour))
					{	
						if((hour == 9 || hour == 12 || hour == 18 || hour == 22) )
						{
							pushYearNum = year;
							pushMonthNum = month;
							pushDateNum = date;
							pushHourNum = hour;
							savePushTime();
							pushWarmType();
						}
					}
				}
				else if(warmPushType == 2)
				{
					// Type 2 allows only hours 12 and 18, and a type other than 1 or 2 turns the
					// timed reminder off.
					if(pushYearNum != year || pushMonthNum != month || pushDateNum != date || pushHourNum != hour)
					{	
						if(hour == 12 || hour == 18)
						{
							pushYearNum = year;
							pushMonthNum = month;
							pushDateNum = date;
							pushHourNum = hour;
							savePushTime();
							pushWarmType();
						}
					}
				}
				
				if(dayLoginPushType == 1)
				{
					if(timeSinceLogin > 0) 
					{
						// The threshold grows by one day per reminder, starting at 3 × 86,400,000
						// = 259,200,000 ms. For a login five days old, reminders fire at 12:30,
						// 12:31 and 12:32, when the thresholds are three, four and five days, and
						// they stop at 12:33 because six days are then needed.
						if(timeSinceLogin >= (3 + pushDayTipNum) * (1000 * 60 * 60 * 24))
						{
							if(pushDayTipNum >= 4) 
							{	
								// This pass still continues, so the service stops on the next
								// minute's run.
								isActive = false;
							}
								

							if(hour == 12 && minute >= 30) 
							{
								pushDayTipNum++;	
								pushDayType();
							}
						}
					}
				}
				handler.postDelayed(this, 60000);
				
			}
		}
    };
    
    /**
     * Builds an auto-cancelling notification with sound. It uses id 0, the same id as
     * pushWarmType, so each new notification replaces whichever one is currently shown.
     */
    public void pushDayType()
	{
		
    	if(0 >= hjsgwelcom.getAppIsRunning())
    	{
    		
		    String ns = Context.NOTIFICATION_SERVICE;
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.icon_push;
			CharSequence tickerText = getString(R.string.push_text_Daylogincontent);
			long when = System.currentTimeMillis();
			Notification notification = new Notification();			
			
			notification.icon = icon;
			notification.tickerText = tickerText;
			notification.when=when;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults=Notification.DEFAULT_SOUND;
			
			Context context = getApplicationContext();
			CharSequence contentTitle = getString(R.string.push_text_Daylogintitle);
			CharSequence contentText = getString(R.string.push_text_Daylogincontent);
			Intent notificationIntent = new Intent(this, hjsgwelcom.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			mNotificationManager.notify(0, notification);			
    	}
	}
	
    public void pushWarmType()
	{
		
    	if(0 >= hjsgwelcom.getAppIsRunning())
    	{
		    String ns = Context.NOTIFICATION_SERVICE;
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.icon_push;
			CharSequence tickerText =getString(R.string.push_text_Warmcontent);
			long when = System.currentTimeMillis();
			Notification notification = new Notification();			
			
			notification.icon = icon;
			notification.tickerText = tickerText;
			notification.when=when;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults=Notification.DEFAULT_SOUND;
			
			Context context = getApplicationContext();
			CharSequence contentTitle = getString(R.string.push_text_Warmtitle);
			CharSequence contentText = getString(R.string.push_text_Warmcontent);
			Intent notificationIntent = new Intent(this, hjsgwelcom.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);	
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			mNotificationManager.notify(0, notification);			
    	}
	}
    
    /**
     * Stores the current time in milliseconds under LOGINTIME, the point from which the runnable
     * measures elapsed time.
     */
    public static void saveLoginTIme(Context ctx)
    {
    	Time t = new Time();
		t.setToNow();
		Long tmpData  = t.toMillis(true);
		SharedPreferences preference = ctx.getSharedPreferences("garvivikData",0);
		SharedPreferences.Editor editor = preference.edit();
		editor.putLong("LOGINTIME", tmpData);
		editor.commit();
    }

	/**
	 * Saves the login time before starting so the runnable measures from it on its next check; if
	 * the service is already running, only onStart is called.
	 */
	public static void startPushService(Context ctx)
	{
		saveLoginTIme(ctx);
		
	    Intent intent = new Intent();
		intent.setClass(ctx, PushActivity.class);
		ctx.startService(intent);
	}
	
}
