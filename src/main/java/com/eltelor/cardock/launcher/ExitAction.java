/*
 * Exit button action. A click leaves car mode directly. A long click, when Bluetooth or GPS is on,
 * calls CarHome.showDialog with id 26. createExitSelectionDialog builds a checklist offering to
 * turn each active radio off before exiting, and it returns null when neither is on.
 */
package com.eltelor.cardock.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.R;
import com.eltelor.cardock.receiver.ReenableCarModeReceiver;
import com.eltelor.cardock.settings.BluetoothLaunchSettings;
import com.eltelor.common.GPSUtils;

/**
 * 退出操作
 *
 */
public class ExitAction implements ActionManager.Action {
	public static final String ACTION_TOKEN = "exit";
	public static final int Dialog_OnExitSelectionDialog = 26;
	
	private CarHome mCarHome;
	
	@Override
	public boolean available(){
		return true;
	}

	public ExitAction(CarHome carHome) {
		mCarHome = carHome;
	}

	@Override
	public void onAction(View view) {
		mCarHome.exitCarMode();
	}
	
	@Override
	public boolean onLongClickAction(View view){
		try{
			boolean BtOn = BluetoothLaunchSettings.isBTEnabled();
			boolean GPSOn = GPSUtils.getGpsState(mCarHome);
			
			// With both radios off no dialog is shown, yet the long click still counts as handled;
			// exceptions are printed and the method also returns true.
			if (BtOn || GPSOn)
					mCarHome.showDialog(Dialog_OnExitSelectionDialog);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public Dialog createExitSelectionDialog(final CarHome chome){
    	AlertDialog dialog = null;
    	// The states are read again here rather than reused from the long click.
    	final boolean BtOn = BluetoothLaunchSettings.isBTEnabled();
    	final boolean GPSOn = GPSUtils.getGpsState(mCarHome);
    	if (BtOn || GPSOn){
    		final CharSequence BtString=chome.getText(R.string.disable_bt_onExit);
    		final CharSequence GPSString=chome.getText(R.string.disable_gps_onExit);
    		// One entry for each radio that is on, so 1 or 2. With two, index 0 is Bluetooth and
    		// index 1 is GPS; with one, index 0 is whichever is on. Every entry starts checked.
    		final int size=  (BtOn?1:0) + (GPSOn?1:0);
    		final CharSequence[] items=new CharSequence[size];
    		final boolean[] checkedItems=new boolean[size];
    		if (items.length==1){
    			if (BtOn)
    				items[0]=BtString;
    			else
    				items[0]=GPSString;
        		checkedItems[0]=true;
    		}
    		else{
    			items[0]=BtString;
    			items[1]=GPSString;
    			checkedItems[0]=true;
    			checkedItems[1]=true;
    		}
    		
        	dialog = new AlertDialog.Builder(new ContextThemeWrapper(chome, R.style.Dialog_BlackBG))
            .setTitle(R.string.operation_onExit)
            .setMultiChoiceItems(items, checkedItems,new DialogInterface.OnMultiChoiceClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				}
            })
        	
            .setPositiveButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	//Ignore BT disable NextTime
                	
                	if (size==1){
                		if (BtOn){
                			ReenableCarModeReceiver.setIgnoreDisableBTOnExitPref();
                			if (checkedItems[0])
                				BluetoothLaunchSettings.disableBT();
                		}
                		else if (GPSOn && checkedItems[0])
                				GPSUtils.stopGPS(mCarHome);
                	}
                	else if (size==2){
                		if(checkedItems[0]){
                			ReenableCarModeReceiver.setIgnoreDisableBTOnExitPref();
                			BluetoothLaunchSettings.disableBT();
                		}
                		else
                			ReenableCarModeReceiver.setIgnoreDisableBTOnExitPref();
                		
                		if (checkedItems[1])
                			GPSUtils.stopGPS(mCarHome);
                	}
                    dialog.dismiss();
                    mCarHome.exitCarMode();
                }
            }).setNegativeButton(com.weibo.android.R.string.utils_btn_cancel, new DialogInterface.OnClickListener() {
                // Cancel only dismisses, and car mode stays on.
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            })
            .create();
        
    	}
    	// Null when neither radio was on.
    	return dialog;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void unbind() {
	}

	@Override
	public View createView(ViewGroup container, ActionInfo info) {
		return null;
	}
	

}
