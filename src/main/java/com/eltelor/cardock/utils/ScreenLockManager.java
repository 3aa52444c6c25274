/*
 * Holds one screen wake lock and one keyguard lock for a context, and builds the battery-overheat
 * dialog that can turn the screen off. Both methods that fill mWakelock release the held lock
 * first, and wakeLockStatus tracks which kind is held. getKeyguardLock records in isScreenLock
 * whether it disabled the keyguard, and releaseKeyguardLock acts only on that record. The dialog's
 * buttons, cancel and countdown report back through CarHome only when the given context is a
 * CarHome.
 */
package com.eltelor.cardock.utils;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.R;

import java.text.DecimalFormat;

public class ScreenLockManager {
	private PowerManager.WakeLock mWakelock;
	private boolean isScreenLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	
	/**
	 * Starts as Released and returns to it whenever releaseWakeLock frees a lock.
	 * getBrightScreenWakeLock sets BrightScreenWake, and no shown code sets Charging.
	 */
	private int wakeLockStatus = WakeLockStatus_Released;
	public static final int WakeLockStatus_Released = 0;
	public static final int WakeLockStatus_BrightScreenWake = 1;
	public static final int WakeLockStatus_Charging = 2;
	private static final String TAG = "ScreenLockManager";
	
	/**
	 * Length of the countdown before the dialog turns the screen off; it also fills the seconds
	 * slot of the countdown message.
	 */
	public static final int WaitForConfirmScreenOffSeconds = 15;
	public boolean isScreenLock() {
		return isScreenLock;
	}

	private Context mContext;

	public ScreenLockManager(Context context) {
		mContext = context;
	}

	/**
	 * Takes a full-brightness lock that also turns the screen on; this path leaves wakeLockStatus
	 * at Released.
	 */
	public void getWakeLock() {
		releaseWakeLock();
		try {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			// releaseWakeLock nulls the field after a successful release, so this normally builds
			// a fresh lock on each call.
			if(mWakelock == null)
				mWakelock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
						PowerManager.ACQUIRE_CAUSES_WAKEUP|
						PowerManager.ON_AFTER_RELEASE, TAG);
			mWakelock.acquire();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public int getWakeLockStatus(){
		return wakeLockStatus;
	}
	/**
	 * Nulling the field makes a second call do nothing and lets the acquire methods create a new
	 * lock.
	 */
	public void releaseWakeLock() {
		try {
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
				wakeLockStatus = WakeLockStatus_Released;
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Follows the same release-then-create sequence as getWakeLock but with a dim screen lock, and
	 * the status is set only when a new lock is built.
	 */
	public void getBrightScreenWakeLock() {
		try {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			releaseWakeLock();
			if(mWakelock == null){
				mWakelock = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK|
						PowerManager.ACQUIRE_CAUSES_WAKEUP|
						PowerManager.ON_AFTER_RELEASE, TAG);
				wakeLockStatus = WakeLockStatus_BrightScreenWake;
			}
			mWakelock.acquire();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public void wakeUpIfScreenOff(){
		try {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			// Acts only when the screen is off. Acquiring with ACQUIRE_CAUSES_WAKEUP turns the
			// screen on, and ON_AFTER_RELEASE keeps it on for a while after the immediate release,
			// so no lock stays held afterwards.
			if(!pm.isScreenOn()){
				PowerManager.WakeLock wakelock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
						PowerManager.ACQUIRE_CAUSES_WAKEUP|
						PowerManager.ON_AFTER_RELEASE, TAG);
				wakelock.acquire();
				wakelock.release();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}	
	}
	
	public void getKeyguardLock() {
		try {
			KeyguardManager km = (KeyguardManager) mContext
					.getSystemService(Context.KEYGUARD_SERVICE);
			if (mKeyguardLock == null)
				mKeyguardLock = km.newKeyguardLock(TAG);
			// The keyguard is disabled only while it restricts input, and isScreenLock records
			// that so releaseKeyguardLock re-enables it only in that case.
			if (km.inKeyguardRestrictedInputMode()) {
				mKeyguardLock.disableKeyguard();
				isScreenLock = true;
			} else {
				isScreenLock = false;
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public void releaseKeyguardLock() {
		try {
			if (isScreenLock) {
				mKeyguardLock.reenableKeyguard();
				isScreenLock = false;
				mKeyguardLock = null;
			}

		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/** Tenths of a degree in degrees, to one decimal: 452 gives "45.2". */
	static String degrees(int tenths) {
		// The pattern drops a trailing zero: 450 gives "45".
		return new DecimalFormat("#.#").format(tenths / 10.0);
	}

	/**
	 * Picks the dialog kind from the charging flag and the system screen-off timeout setting; a
	 * missing setting counts as not always-on. In the plain dialog, both buttons and cancel call
	 * userCancelScreenOff. In the countdown dialog, the first button calls screenOff instead.
	 * currentDegree is in tenths of a degree.
	 */
	public Dialog createBatteryScreenOffDialog(final Context context, int currentDegree, int currentLevel, boolean isCharging){
		Dialog dialog;
		String screentimeout = Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		if (isCharging || (screentimeout ==null || !screentimeout.equals("-1"))){    //  当前电池在充电，或当前没设置屏幕常亮，显示icon和文字的对话框
			BatteryProgressDialog dialogin = new BatteryProgressDialog(context, currentDegree,false);
            dialogin.setTitle(context.getString(R.string.dialog_hotbattery_title));
			String text = context.getString(R.string.dialog_hotbattery_text1);
			// The plain message takes only the temperature, while the countdown message also takes
			// the seconds.
			text = String.format(text, degrees(currentDegree));
			dialogin.setMessage(text);
            dialogin.setIndeterminate(true);
			dialogin.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.batteryhot));
            dialogin.setCancelable(true);
            DialogInterface.OnClickListener onButtonNormalListener = new DialogInterface.OnClickListener(){
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					try{
 						if(context instanceof CarHome){
 							((CarHome)context).userCancelScreenOff();
 						}
 					}catch(Exception e){
 						Log.e(TAG, "onCancel, ProgressDialog", e);
 					}
 				}
             };
            dialogin.setButton(context.getString(com.weibo.android.R.string.utils_btn_ok), onButtonNormalListener);
            DialogInterface.OnClickListener onButton2Listener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						if(context instanceof CarHome){
							((CarHome)context).userCancelScreenOff();
						}
					}catch(Exception e){
 						Log.e(TAG, "onCancel, ProgressDialog", e);
 					}
				}
            };
            dialogin.setButton2(context.getString(R.string.dialog_hotbattery_btn_cancel), onButton2Listener);
			dialogin.setOnCancelListener(new Dialog.OnCancelListener() {
 				@Override
 				public void onCancel(DialogInterface dialog) {
 					try{
 						if(context instanceof CarHome){
 							((CarHome)context).userCancelScreenOff();
 						}
 					}catch(Exception e){
 						Log.e(TAG, "onCancel, ProgressDialog", e);
 					}
 				}				
             });
			dialog = dialogin;
			
		} else {  // 当前用户有屏幕常亮，并电池不在充电，显示Icon和文字，及延时倒计时关屏的对话框
			BatteryProgressDialog dialogin = new BatteryProgressDialog(context, currentDegree,true);
            dialogin.setTitle(context.getString(R.string.dialog_hotbattery_title));
			String text = context.getString(R.string.dialog_hotbattery_text);
			// Formats the first frame with the full 15 seconds; the handler later redraws it with
			// the remaining count.
			text = String.format(text, degrees(currentDegree),WaitForConfirmScreenOffSeconds);

			dialogin.setMessage(text);
            dialogin.setIndeterminate(true);
			dialogin.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.batteryhot));
            dialogin.setCancelable(true);
            DialogInterface.OnClickListener onButtonNormalListener = new DialogInterface.OnClickListener(){
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					try{
 						if(context instanceof CarHome){
 							((CarHome)context).screenOff();
 						}
 					}catch(Exception e){
 						Log.e(TAG, "onCancel, ProgressDialog", e);
 					}
 				}
             };
            dialogin.setButton(context.getString(R.string.dialog_hotbattery_btn_screenoff), onButtonNormalListener);
            DialogInterface.OnClickListener onButton2Listener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						if(context instanceof CarHome){
							((CarHome)context).userCancelScreenOff();
						}
					}catch(Exception e){
 						Log.e(TAG, "onCancel, ProgressDialog", e);
 					}
				}
            };
            dialogin.setButton2(context.getString(R.string.dialog_hotbattery_btn_cancel), onButton2Listener);
			dialogin.setOnCancelListener(new Dialog.OnCancelListener() {
 				@Override
 				public void onCancel(DialogInterface dialog) {
 					try{
 						if(context instanceof CarHome){
 							((CarHome)context).userCancelScreenOff();
 						}
 					}catch(Exception e){
 						Log.e(TAG, "onCancel, ProgressDialog", e);
 					}
 				}				
             });
			dialog = dialogin;
			
		}
		
		return dialog;
	}
	
	/**
	 * autodismiss is true only for the countdown dialog, and only then does onStart launch the
	 * timer thread.
	 */
	private class BatteryProgressDialog extends ProgressDialog {

		int currentDegree = 0;
		boolean autodismiss;
		Context context;
		public BatteryProgressDialog(Context context) {
			super(context);
		}
		
		public BatteryProgressDialog(Context context, int currentDegree,boolean autodismiss) {
			super(context);
			this.context = context;
			this.currentDegree = currentDegree;
			this.autodismiss = autodismiss;
		}
		
		public static final int MSG_CountDown = 1;
		/**
		 * Redraws the message with the remaining seconds carried in msg.obj, but only while the
		 * dialog is still showing.
		 */
		public class TextHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_CountDown:
					if (isShowing()) {
						String text = getContext().getString(R.string.dialog_hotbattery_text);
						// currentDegree holds tenths of a degree, shown in degrees as the first text is.
						text = String.format(text, degrees(currentDegree), (Integer) msg.obj);
						setMessage(text);
					}
					break;
				}
			}

		}

	
		/**
		 * Created with the dialog, so the handler is bound to the constructing thread's looper,
		 * and the timer thread's messages are applied there.
		 */
		TextHandler textHandler = new TextHandler();
		@Override
		public void onStart() {
			// Counts down in 3-second steps. Starting at 15, it posts 15, 12, 9, 6 and 3, sleeping
			// 3 seconds after each, so about 15 seconds pass before time reaches 0 and the loop
			// ends.
			final Thread watch = new Thread() {
				@Override
				public void run() {
					try {
						int time = WaitForConfirmScreenOffSeconds;
						do {
							// Closing the dialog by a button or by cancel stops the countdown
							// early.
							if (!isShowing())
								break;
 							textHandler.sendMessage(Message.obtain(textHandler,
									MSG_CountDown, new Integer(time)));
 							time -= 3;
							sleep(3000);
						} while (time > 0);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs after a full countdown, an early break or an exception. The screen
						// is turned off and the dialog dismissed only if it is still showing, so a
						// dialog the user already closed triggers nothing.
						try {
							if (isShowing()) {
								if(context instanceof CarHome){
									((CarHome)context).screenOff();
								}
 								dismiss();
							}

						} catch (Exception e) {
							Log.e(TAG, "on time out, ProgressDialog", e);
						}
					}
				}
			};
			// Dialog.show() marks the dialog as showing only after onStart, so the countdown,
			// which ends once the dialog is not showing, starts from the queue after show().
			if(autodismiss)
				textHandler.post(new Runnable() {
					public void run() {
						watch.start();
					}
				});
		}
	}
}
