/*
 * Schedules local notifications as AlarmManager broadcasts to NotificationBroadcastReceiver,
 * cancels them, and reads or clears the notification id the Unity activity was started with. The
 * public SetAlarmNotification overloads all funnel into the one taking a Context, which builds a
 * SEND intent carrying the notification content and, for one-shot alarms with an expiry, an EXPIRE
 * intent. Both use idNotify as the PendingIntent request code, and the cancel path rebuilds the
 * same intent to find the alarm. Ids meant for bulk cancelling are kept as a string set in private
 * SharedPreferences and read back by CancelRegisteredNotifs.
 */
package com.pelberex.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class Notifications {
	private static final String TAG = "Notifications";

	/**
	 * Intent actions the receiver tells apart; because PendingIntent matching compares actions,
	 * the SEND and EXPIRE alarms for one id stay separate even though they share a request code.
	 */
	public static final String ACTION_SEND = "com.pelberex.unity.notification.SEND";
	public static final String ACTION_EXPIRE = "com.pelberex.unity.notification.EXPIRE";

	/**
	 * Falls back to the application context from PelbeRexApplication, which may itself be null;
	 * callers check for that.
	 */
	private static Context ensureContextExists(Context c) {
		if (c == null) {
			return PelbeRexApplication.tryGetApplicationContext();
		}
		return c;
	}

	/**
	 * Used when no context or picture is given: it passes empty URL and picture strings and lets
	 * ensureContextExists supply a context.
	 */
	public static void SetAlarmNotification(int idNotify, String szTitle, String szMessage, int iDelay, int bUseSound, int bRepeating, long interval, long expiryDate) {
		SetAlarmNotification(idNotify, szTitle, szMessage, iDelay, bUseSound, bRepeating, interval, expiryDate, /*ctx*/ null, "", "");
	}
	public static void SetAlarmNotification(int idNotify, String szTitle, String szMessage, int iDelay, int bUseSound, int bRepeating, long interval, long expiryDate, String szURL, String szPictureMessage) {
		SetAlarmNotification(idNotify, szTitle, szMessage, iDelay, bUseSound, bRepeating, interval, expiryDate, /*ctx*/ null, szURL, szPictureMessage);
	}
	/**
	 * Decodes the UTF-8 byte arrays passed from the Unity side into strings; if decoding throws,
	 * that field stays empty and scheduling still goes ahead.
	 */
	public static void SetAlarmNotification(int idNotify, byte[] szTitle, byte[]szMessage, int iDelay, int bUseSound, int bRepeating, long interval, long expiryDate, String szURL, byte[] szPictureMessage) {
		String title = "";
		try {
			title = new String(szTitle, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String message = "";
		try {
			message = new String(szMessage, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String pictureMessage = "";
		try {
			pictureMessage = new String(szPictureMessage, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SetAlarmNotification(idNotify, title, message, iDelay, bUseSound, bRepeating, interval, expiryDate, /*ctx*/ null, szURL, pictureMessage);
	}

	public static void SetAlarmNotification(int idNotify, String szTitle, String szMessage, int iDelay, int bUseSound, int bRepeating, long interval, long expiryDate, Context ctx) {
		SetAlarmNotification(idNotify, szTitle, szMessage, iDelay, bUseSound, bRepeating, interval, expiryDate, ctx, "", "");
	}
	/**
	 * Every overload lands here. iDelay is in seconds from now, interval is the repeat period in
	 * milliseconds, and expiryDate is a millisecond offset from the trigger time.
	 */
	public static void SetAlarmNotification(int idNotify, String szTitle, String szMessage, int iDelay, int bUseSound, int bRepeating, long interval, long expiryDate, Context ctx, String szURL, String szPictureMessage) {
		// Without a context no AlarmManager can be reached, so the call logs and returns without
		// scheduling anything.
		ctx = ensureContextExists(ctx);
		if (ctx == null) {
			Log.e(TAG, "SetAlarmNotification context is null.");
			return;
		}

		AlarmManager mgrAlarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			
		Intent intentAlarm = new Intent(ctx, NotificationBroadcastReceiver.class);
		intentAlarm.setAction(ACTION_SEND);
		intentAlarm.putExtra("idNotify",idNotify);
		intentAlarm.putExtra("Title", szTitle);
		intentAlarm.putExtra("Message", szMessage);
		intentAlarm.putExtra("bUseSound", bUseSound);
		intentAlarm.putExtra("PictureURL", szURL);
		intentAlarm.putExtra("PictureMessage", szPictureMessage);

		// The 1000L makes the product long: iDelay = 3,000,000 s would overflow int arithmetic,
		// while here it gives now + 3,000,000,000 ms. With iDelay = 60 the alarm fires one minute
		// after the call.
		long triggerAtMs = System.currentTimeMillis() + iDelay * 1000L;
		Log.i(TAG, "TriggerAt: "+triggerAtMs);

		// FLAG_UPDATE_CURRENT reuses the PendingIntent for the same id and action and replaces its
		// extras. AlarmManager also replaces any alarm with an equal PendingIntent, so
		// rescheduling an id overrides the earlier alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, idNotify, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

		if (bRepeating != 0) {
			mgrAlarm.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMs, interval, alarmIntent);
		}
		else {
			mgrAlarm.set(AlarmManager.RTC_WAKEUP, triggerAtMs, alarmIntent);
		}
		
		// The expire alarm is added only for one-shot notifications with a positive offset;
		// repeating alarms never get one.
		if (expiryDate > 0 && bRepeating == 0) {
			Log.i(TAG, "Add expire for " + idNotify);
			// set to clean up local notification after expire
			Intent intentExpire = new Intent(ctx, NotificationBroadcastReceiver.class);
			intentExpire.setAction(ACTION_EXPIRE);
			intentExpire.putExtra("idNotify",idNotify);
			intentExpire.putExtra("sExpires", true);
			PendingIntent expireIntent = PendingIntent.getBroadcast(ctx, idNotify, intentExpire, PendingIntent.FLAG_UPDATE_CURRENT);
			// With iDelay = 60 and expiryDate = 3,600,000, the expire broadcast fires one hour
			// after the notification, 61 minutes after the call.
			long whenExpire = triggerAtMs + expiryDate;
			mgrAlarm.set(AlarmManager.RTC_WAKEUP, whenExpire, expireIntent);
		}
		
		
		Log.i(TAG,"SetAlarmNotification(). action:" + intentAlarm.getAction() +"; title:"+intentAlarm.getStringExtra("Title")+"; message: "+intentAlarm.getStringExtra("Message")+"; timeout="+iDelay+"; use sound="+bUseSound);
		}
	
	/**
	 * Key of the string set holding decimal notification ids in the LocalNotifsToCancel
	 * preferences file.
	 */
	private static final String IDS_TO_CANCEL = "idsToCancel";
	
	public static SharedPreferences GetPreferences(Context ctx){
		return ctx.getSharedPreferences("LocalNotifsToCancel", Context.MODE_PRIVATE);
	}


	/**
	 * String sets in SharedPreferences need API 11, so on older devices the ids are silently not
	 * stored.
	 */
	@SuppressLint("NewApi")
	public static void SetIdsToCancel(Context ctx, 
			Set<String> ids){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences.Editor e = GetPreferences(ctx).edit();
			e.putStringSet(IDS_TO_CANCEL, ids);
			// apply() writes to disk asynchronously, but later reads in the same process already
			// see the new set.
			e.apply();
		}
	}

	@SuppressLint("NewApi")
	public static Set<String> GetIdsToCancel(Context ctx){
		// String sets in preferences need HONEYCOMB
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return new HashSet<>();
		}
		// The set returned by getStringSet must not be modified, so callers that change it work on
		// a copy.
		return GetPreferences(ctx).getStringSet(IDS_TO_CANCEL, new HashSet<String>());
	}

	public static void AddIdsToCancel(Context ctx, int id) {
		Log.v(TAG, "AddIdsToCancel: "+id);
		// Copies into a new HashSet before adding, which keeps the stored set untouched and lets
		// the editor store a distinct set. Adding an id already present leaves the set unchanged.
		Set<String> ids = new HashSet<>(GetIdsToCancel(ctx));
		ids.add(""+id);
		SetIdsToCancel(ctx, ids);
	}

	public static void CancelRegisteredNotifs(Context ctx){
		Set<String> ret = GetIdsToCancel(ctx);
		for (String idString : ret) {
			// Entries come from AddIdsToCancel as decimal ints; a non-numeric entry would make
			// parseInt throw.
			int id = Integer.parseInt(idString);
			 CancelAlarmNotification(id);
		}
	}

	/**
	 * Cancels the pending SEND alarm and removes any shown notification with this id. It needs
	 * UnityPlayer.currentActivity to be set.
	 */
	public static void CancelAlarmNotification(int idNotify) {
		Log.i(TAG, "CancelAlarmNotification()-Enter. idNotify:"+Integer.toString(idNotify));

		Context context = UnityPlayer.currentActivity.getApplicationContext();

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Extras are not part of PendingIntent matching, so this bare intent with the same
		// component, action and request code finds the alarm created in SetAlarmNotification.
		Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
		intent.setAction(Notifications.ACTION_SEND);
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, so
		// nothing is cancelled for an id that was never scheduled.
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context ,
				idNotify,
				intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pendingAlarmIntent != null) {
			alarmManager.cancel(pendingAlarmIntent);
			Log.i(TAG, "CancelAlarmNotification()-Leave.idNotify:" + Integer.toString(idNotify));
		}

		NotificationManager notificationManager  =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs even when no alarm was found, so a notification that already fired is cleared too.
		notificationManager.cancel(idNotify);
	}
	
	public static void CancelAlarmNotificationsAll() {
		Log.i(TAG, "CancelAlarmNotificationsAll()-Enter. ");
	
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		// Only alarms whose ids were recorded through AddIdsToCancel are cancelled; cancelAll
		// below removes every shown notification of the app, whatever its id.
		CancelRegisteredNotifs(context);
		
		NotificationManager notificationManager  =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Returns the idNotify extra of the intent that started the Unity activity, or -1 when the
	 * activity, its intent, its extras or the key is missing.
	 */
	public static int getStartReasonNotificationId() {
		int unityNotificationId = -1;

		Activity unityActivity = UnityPlayer.currentActivity;
		if (unityActivity == null) {
			Log.e(TAG, "Start reason: activity is null");
			return unityNotificationId;
		}

		Intent unityIntent = unityActivity.getIntent();
		if (unityIntent == null) {
			Log.e(TAG, "Start reason: intent is null");
			return unityNotificationId;
		}

		Bundle extras = unityIntent.getExtras();
		if (extras != null) {
			unityNotificationId = extras.getInt("idNotify", -1);
		} else {
			Log.e(TAG, "Start reason: extras is null");
		}
		return unityNotificationId;
	}

	public static void ClearStartReasonNotificationId() {
		Activity unityActivity = UnityPlayer.currentActivity;
		 if (unityActivity == null) {
			 Log.e(TAG, "ClearStartReasonNotificationId: activity is null");
			 return;
		 }

		Intent unityIntent = unityActivity.getIntent();
		 if (unityIntent == null) {
			 Log.e(TAG, "ClearStartReasonNotificationId: intent is null");
			 return;
		 }
		// After this, getStartReasonNotificationId returns -1 for the same launch intent, so one
		// notification launch is not reported twice.
		unityIntent.removeExtra("idNotify");
		 Log.e(TAG, "ClearStartReasonNotificationId: cleared");
	}
}
