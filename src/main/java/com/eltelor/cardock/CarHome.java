/*
 * Runs a car-dock home screen: an Activity whose Workspace holds pages of CellLayout cells filled
 * with app shortcuts, action buttons and app widgets. Items come from the shared CarHomeModel,
 * which calls back onDesktopItemsLoaded; a DesktopBinder Handler then places them, and
 * finishBindingItems pads free cells with inert buttons on the first three screens and
 * add-shortcut actions beyond, then restores saved view state. Long-pressing an add-shortcut cell
 * sets mPendingCellInfo and opens a picker; the picked app or widget arrives in onActivityResult
 * and is added to that cell and saved to the database. mWaitingForResult and mWorkspaceLoading
 * together lock the workspace against long presses while a load or a pick is in progress. The
 * Activity also starts and binds a SystemService, listens for car-mode exit, battery and screen
 * broadcasts, tints buttons by theme and preference, and can shorten and later restore the system
 * screen-off timeout.
 */
package com.eltelor.cardock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.kyview.AdViewLayout;
import com.eltelor.cardock.comm.TrackConfigActivity;
import com.eltelor.cardock.info.APIInterface;
import com.eltelor.cardock.launcher.ActionManager;
import com.eltelor.cardock.launcher.ExitAction;
import com.eltelor.cardock.launcher.RecordAction;
import com.eltelor.cardock.receiver.ReenableCarModeReceiver;
import com.eltelor.cardock.search.VoiceSearchActivity;
import com.eltelor.cardock.utils.ScreenLockManager;
import com.eltelor.common.GPSUtils;
import com.eltelor.common.Utils;
import com.eltelor.common.VersionControl;
import com.eltelor.settingbase.SettingBase;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Default launcher application.
 */
public class CarHome extends Activity implements View.OnClickListener, CarHomeModel.Callbacks, View.OnLongClickListener {

    /**
     * Host id passed to AppWidgetHost in onCreate; widget ids allocated in processWidget belong to
     * this host id, so widgets already allocated stay attached only while the same value is used.
     */
    static final int HOST_ID = 4310;

    private static final String TAG = "CarHome";

	/**
	 * Request code for a widget's own configure activity; onActivityResult routes it to
	 * handleAppWidgetConfigureResult and lets it through even without RESULT_OK as long as data is
	 * present.
	 */
	private static final int CONFIGURE_APPWIDGET_REQUEST = 10;
	
    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreState; the pending-add
     * keys are written only while a pick is awaiting its result.
     */
    private static final String RUNTIME_STATE_PENDING_ADD_SCREEN = "carhome.add_screen";
    private static final String RUNTIME_STATE_PENDING_ADD_CELL_X = "carhome.add_cellX";
    private static final String RUNTIME_STATE_PENDING_ADD_CELL_Y = "carhome.add_cellY";
    private static final String RUNTIME_STATE_PENDING_ADD_SPAN_X = "carhome.add_spanX";
    private static final String RUNTIME_STATE_PENDING_ADD_SPAN_Y = "carhome.add_spanY";
    
    /**
     * Saved with a pending add, taken from the target CellLayout's getCountX and getCountY.
     */
    private static final String RUNTIME_STATE_PENDING_ADD_COUNT_X = "carhome.add_countX";
    private static final String RUNTIME_STATE_PENDING_ADD_COUNT_Y = "carhome.add_countY";
    
    /**
     * Current workspace page; restoreState applies it before loading, and finishBindingItems also
     * reads this key when looking up the pending cell view.
     */
    private static final String RUNTIME_STATE_CURRENT_SCREEN = "carhome.current_screen";

    /**
     * REQUEST_PICK_APPLICATION and REQUEST_PICK_SHORTCUT reach the default case of
     * onActivityResult, which calls completeAddApplication; REQUEST_PICK_APPWIDGET goes to
     * handleAppWidgetPickResult.
     */
    private static final int REQUEST_PICK_APPLICATION = 6;
    private static final int REQUEST_PICK_SHORTCUT = 7;
    private static final int REQUEST_PICK_APPWIDGET = 9;
	private static int REQUEST_PICK_APPLICATION_ALL;

    /**
     * Dialog ids handed to showDialog and built in onCreateDialog; DIALOG_BATTERY_OVERHEAT and
     * DIALOG_SHORTCUT_AVAIL_ID are removed before each show so their contents are rebuilt.
     */
    public static final int DIALOG_DISCLAMER_ID = 1;
    public static final int DIALOG_CREATE_SHORTCUT = 2;
    public static final int DIALOG_RemoveOldVersion_ID = 0;
    public static final int DIALOG_PICK_ShortcutOrWidget = 12;
    public static final int DIALOG_BATTERY_OVERHEAT=11;
    public static final int DIALOG_Install_NewVersion = 14;
    public static final int MSG_SHOW_VERSION_INFO = 55;
    public static final int DIALOG_SHORTCUT_AVAIL_ID = 13;
    
    /**
     * Codes for CarHomeHandler; they share one handler with code 1 and the public battery, version
     * and shortcut codes, so every value must stay distinct within it.
     */
    private static final int MSG_EXIT_HINT_SHOW = 10;
    private static final int MSG_EXIT_HINT_HIDE = 11;
    private static final int MSG_EXIT_HINT_RESET_COUNT = 12;
    public static final int MSG_BATTERY_LOW = 65;
    public static final int MSG_SHOW_BATTERY_HOT_PROMPT = 66;
    public static final int MSG_BATTERY_CHARGING = 67;
    public static final int MSG_SHOW_NAVIGATION_SET_HINT = 68;
    public static final int MSG_SHORTCUT_VERSION_AVAILABLE = 69;
    public static final int MSG_SHOW_SHORTCUT_AVAIL_DIALOG = 70;
    /**
     * Keys for flags carried across recreation by onSaveInstanceState and restoreState, so
     * first-run dialogs and a user's screen-off cancel are not repeated or lost.
     */
    private static final String STATE_FIRST_CREATED = "STATE_FIRST_CREATED";
    private static final String STATE_USER_CANCEL_SCREENOFF="STATE_USER_CANCEL_SCREENOFF";
    private static String STATE_DISCLAIMER_SHOWN = "STATE_DISCLAIMER_SHOWN";
    /**
     * Outcome recorded by loaderFinished; stays UNKNOWN until the model reports.
     */
    private static int LOADER_STATE_FAILURE = 1;
    private static int LOADER_STATE_SUCCESS = 2;
    private static int LOADER_STATE_UNKNOWN = 0;
    /**
     * Count of back presses that triggers the exit hint; handleExitHint shows the trace.
     */
    private static int EXIT_HINT_COUNTER_MAX = 2;
    public APIInterface mAPIController;
    private ActionManager mActionManager;
    private CarHomeApplication mApp;
    private DeleteZone mDeleteZone;
    private boolean mDestroyed;
    private LayoutInflater mInflater;

    private boolean mLocaleChanged;
    private Resources mResources;
    private boolean mWaitingForResult;
    private boolean mWorkspaceLoading;

    /**
     * Static, so getModel returns the model most recently handed out by
     * CarHomeApplication.setLauncher in onCreate, shared by every instance.
     */
    private static CarHomeModel mModel;
    /**
     * Current item binder; replaced on each bind, with the old one told to stop so its queued
     * message is dropped.
     */
    private DesktopBinder mBinder;

    private Handler mHandler;
    private Workspace mWorkspace;
    private int mLoaderState = LOADER_STATE_UNKNOWN;

    /**
     * Set once in onCreate from the UiModeManager mode type; gates brightness changes and the
     * version download after binding.
     */
    private boolean mCarModeEnabled = false;
    private UiModeManager mUiModeManager;
    /**
     * Placeholder items created by addShortcutActionInScreen; unbindDesktopItems calls unbind on
     * each and clears the list on destroy.
     */
    private ArrayList<ItemInfo> mDesktopItems = new ArrayList<ItemInfo>();
    /**
     * True once the disclaimer was shown in this car-mode session; saved across recreation and
     * reset by exitCarMode.
     */
    private boolean mDisclaimerShown = false;
    private SharedPreferences mPrefs;
    private BroadcastReceiver mDockReceiver = new DockReceiver();

    /**
     * Cell an add is aimed at, set when the pick dialog opens and read by onActivityResult; a
     * result arriving while it is null is ignored.
     */
    private CellLayout.CellInfo mPendingCellInfo;
    private Button mPreviousView;
    private Button mNextView;

    /**
     * mSavedState keeps the onCreate bundle until finishBindingItems restores focus;
     * mSavedInstanceState holds the bundle given to onRestoreInstanceState, whose super call waits
     * until items are bound.
     */
    private Bundle mSavedState;
    private Bundle mSavedInstanceState;
    /**
     * Back-press count and exit-hint state shared by handleExitHint and the exit-hint handler
     * messages.
     */
    private int mExitHintCounter = 0;
    private boolean mExitHintVisible = false;
    private boolean mWasAlreadyVisible = false;
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new PrefChangeListener();
    /**
     * Guards the DockReceiver registration so initReceiver and releaseReceiver can each be called
     * more than once.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Set by restoreState when a saved screen exists; onCreate then skips loading and onResume
     * starts it instead.
     */
    private boolean mRestoring = false;
    static int DEFAULT_SCREEN;
    protected static String KEY_HINT_TEXT;
    protected static String KEY_HINT_ACTION;
    protected static long HINT_HIDE_INTERVAL_MILLIS;

    private static String CAR_DOCK_COMPONENT;

    // theme index: 0 -> android ; 1 -> wp
    public static final String mTHEME_Android = "0";
    public static final String mTHEME_WP = "1";

    /**
     * Tint default resolved in onCreate by theme; a stored settings.tint_color replaces it when
     * the application's filter is set up.
     */
    public static int mTintColor = Color.WHITE;
    public static final int mDefaultTintColor_android = Color.WHITE;
    public static final int mDefaultTintColor_WP = 0xff00ABA9;
    public static int mTintColor_WP = mDefaultTintColor_WP;

        
    /**
     * Values of settings.background_color: "1" picks the black window style and "0" the
     * translucent one; mBGColor holds the value read in onCreate.
     */
    public static final String mDefaultBGColorTranslucent = "0";
	public static final String mDefaultBGColorBlack = "1";
	public static String mBGColor  = mDefaultBGColorBlack;

	/**
	 * Maps ComponentName.toShortString of each bound app shortcut to its button, filled in
	 * bindItems; updateShortCutView looks views up by that key.
	 */
	HashMap<String, View> bindedShortCut = new HashMap<String, View>();

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Index into the Themes_ arrays: 0 selects the Android layouts and 1 the WP layouts. Read from
     * settings.sys_theme in onCreate and PrefChangeListener; a value that fails to parse leaves
     * the previous index.
     */
    private static int currentThemeIndex = 1;

    /**
     * Layout pairs indexed by currentThemeIndex, so each array needs one entry per theme in the
     * same order.
     */
    public static final int[] Themes_Layout_CarHome = new int[] { R.layout.carhome, R.layout.carhome_wp };
    public static final int[] Themes_Layout_Button = new int[] { R.layout.button, R.layout.button_wp };
    public static final int[] Themes_Layout_NightButton = new int[] { R.layout.button_ui_mode_night,
            R.layout.button_ui_mode_night_wp };
    public static final int[] Themes_Layout_VideoButton = new int[] { R.layout.button_ui_mode_video,
            R.layout.button_ui_mode_video_wp };

    /**
     * Button layout for the current theme; a theme change takes effect only for buttons inflated
     * afterwards.
     */
    public static int getThemeButton() {
        return Themes_Layout_Button[currentThemeIndex];
    }

    public static int getThemeNightButton() {
        return Themes_Layout_NightButton[currentThemeIndex];
    }

    public static int getThemeVideoButton() {
        return Themes_Layout_VideoButton[currentThemeIndex];
    }


    /**
     * Reloads items when the favorites data changes; its Handler posts onChange on the looper of
     * the thread that constructs the observer.
     */
    private class FavoritesChangeObserver extends ContentObserver {
        public FavoritesChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onFavoritesChanged();
        }
    }

    /**
     * Marks the workspace as loading, which locks long presses until finishBindingItems clears the
     * flag, then asks the model for items with both flags false.
     */
    private void onFavoritesChanged() {
        mWorkspaceLoading = true;
        mModel.loadUserItems(false, this, false);
    }

    /**
     * Model callback; results arriving after onDestroy are dropped so no views are built on an
     * unbound workspace.
     */
    void onDesktopItemsLoaded(ArrayList<ItemInfo> shortcuts) {
        if (!mDestroyed) {
            bindDesktopItems(shortcuts);
        }
    }

    /**
     * Empties every screen, stops the previous binder and starts a new one. A null list returns
     * early and leaves the current views in place.
     */
    private void bindDesktopItems(ArrayList<ItemInfo> shortcuts) {
        if (shortcuts == null) {
            return;
        }
        final Workspace workspace = mWorkspace;
        final int count = workspace.getChildCount();
        for (int i = 0; i < count; i++)
            ((ViewGroup) workspace.getChildAt(i)).removeAllViewsInLayout();

        // The old binder may still have a queued message; mTerminate makes its handleMessage
        // return without binding.
        if (mBinder != null) {
        	mBinder.mTerminate = true;
        }
        mBinder = new DesktopBinder(this, shortcuts);
		mBinder.startBindingItems();
    }

    /**
     * Applies window brightness only in car mode. Automatic night mode uses the clock, where hours
     * 8 through 18 count as day: at 18:59 HOUR_OF_DAY is 18 so brightness is 1.0, at 19:00 it is
     * 19 and brightness becomes 0.5. Fixed night modes map directly, and any other value keeps the
     * day level.
     */
    private void adjustDayNighMode() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = brightness_day;
        if (mCarModeEnabled) {
            int nightmode = mUiModeManager.getNightMode();
            if (nightmode == UiModeManager.MODE_NIGHT_AUTO) {
                Calendar calendar = new GregorianCalendar();
                final Date date = new Date(System.currentTimeMillis());
                calendar.setTime(date);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (hour >= 8 && hour <= 18) {
                    brightness = brightness_day;
                } else {
                    brightness = brightness_night;
                }
            } else if (nightmode == UiModeManager.MODE_NIGHT_NO) {
                brightness = brightness_day;
            } else if (nightmode == UiModeManager.MODE_NIGHT_YES) {
                brightness = brightness_night;
            }
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Window screenBrightness values used by adjustDayNighMode, on the 0 to 1 scale of
     * WindowManager.LayoutParams.
     */
    float brightness_day = 1.0f;
    float brightness_night = 0.5f;

    /**
     * Closes open panels and clears mWaitingForResult, so a picker left open at destroy no longer
     * counts as locking the workspace.
     */
    private void closeSystemDialogs_2() {
        getWindow().closeAllPanels();
        mWaitingForResult = false;
    }

    /**
     * Builds an action view in the current screen's group; a null from the ActionManager yields an
     * inert empty button so the cell is still filled.
     */
    private View createAction(ItemInfo info) {
        View view = mActionManager.createView((ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()),
                (ActionInfo) info);
        if (view == null) {
            view = createEmptyComponent();
        }
        return view;
    }

    /**
     * Ends the exit hint by dropping focus from the exit view, if that view exists.
     */
    private void doExitHintHide() {
        mExitHintVisible = false;
        View ExitView = mActionManager.getView("exit");
        
        if (ExitView != null) {
        	ExitView.clearFocus();
        }
    }

    /**
     * Below 12 it only zeroes the count; at 12 or more it also cancels pending resets and posts a
     * fresh show.
     */
    private void doExitHintResetCount() {
        if (mExitHintCounter >= 12) {
            mHandler.removeMessages(MSG_EXIT_HINT_RESET_COUNT);
            mHandler.sendEmptyMessage(MSG_EXIT_HINT_SHOW);
        }
        mExitHintCounter = 0;
    }

    /**
     * Moves to the exit view's screen and gives it focus so it appears highlighted. In touch mode
     * the view is first made focusable in touch mode so focus can land on it. With no exit view
     * registered, a hide is posted instead.
     */
    private void doExitHintShow() {
        View exitView = mActionManager.getView("exit");
        if (exitView != null) {
            mExitHintVisible = true;
            final ItemInfo info = (ItemInfo) exitView.getTag();
            final int screen = info.screen;
            if (mWorkspace.getCurrentScreen() != screen) {
                mWorkspace.setCurrentScreen(screen);
            }
            if (exitView.isInTouchMode())
                exitView.setFocusableInTouchMode(true);
            if (!exitView.isFocusableInTouchMode()) {
                exitView.requestFocus();
            }
            exitView.requestFocusFromTouch();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_EXIT_HINT_HIDE, 0);
        }
    }

    /**
     * Places add-shortcut actions in every free cell of screens currentScreen through MaxScreen
     * minus one; finishBindingItems passes 3, so only the fourth screen onward gets them.
     */
    private void fillUpShortcuts(int currentScreen, int MaxScreen) {
        for (int i = currentScreen; i < MaxScreen; i++) {
            CellLayout cellLayout = (CellLayout) mWorkspace.getChildAt(i);
            if (cellLayout != null) {
                boolean[][] occupiedCells = cellLayout.getOccupiedCells();
                for (int j = 0; j < cellLayout.getLongAxisCells(); j++) {
                    for (int k = 0; k < cellLayout.getShortAxisCells(); k++) {
                        if (!occupiedCells[j][k]) {
                            addShortcutActionInScreen(i, j, k, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts back presses after the first since the activity became visible. Trace: the first
     * press only sets mWasAlreadyVisible; the second makes the count 1; the third makes it 2,
     * reaching EXIT_HINT_COUNTER_MAX, which queues a reset and then a show, run in that order on
     * the handler.
     */
    private void handleExitHint() {
        if (mWasAlreadyVisible) {
            mExitHintCounter++;
            if (mExitHintCounter >= EXIT_HINT_COUNTER_MAX) {
                mHandler.sendEmptyMessage(MSG_EXIT_HINT_RESET_COUNT);
                mHandler.sendEmptyMessageDelayed(MSG_EXIT_HINT_SHOW, 0);
            }

        }
        mWasAlreadyVisible = true;
    }

    /**
     * Screen 0 counts as the main screen.
     */
    private boolean isMainScreenShown() {
        return mWorkspace.getCurrentScreen() == 0;
    }

    /**
     * Opens the app picker; its result arrives under REQUEST_PICK_APPLICATION.
     */
    private void pickShortcut() {
        processShortcut(REQUEST_PICK_APPLICATION);
    }

    private void pickWidget() {
        processWidget(REQUEST_PICK_APPWIDGET);
    }

    /**
     * Stores the target cell before showing the dialog, because onActivityResult and
     * onSaveInstanceState read mPendingCellInfo once the picker is open.
     */
    private void showPickShortcutOrWidgetDialog(CellLayout.CellInfo cellInfo) {
        mPendingCellInfo = cellInfo;
        showDialog(DIALOG_PICK_ShortcutOrWidget);
    }

    /**
     * Removes the view from the current screen's layout only when its item is removable, but
     * deletes the database row for any item with a non-negative id whether removable or not.
     */
    private void removeCell(final CellLayout.CellInfo cell) {
        View child = cell.cell;
        Object tag = child.getTag();
        if (tag instanceof ItemInfo) {
            ItemInfo info = (ItemInfo) tag;
            if (info.removable) {
                CellLayout cellLayout = (CellLayout) mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
                cellLayout.removeView(child);
            }

            if (info.id >= 0) {
                CarHomeModel.deleteItemFromDatabase(this, info);
            }
        }
    }

    /**
     * Wires the workspace, delete zone and drag layer together, so it needs setContentView to have
     * run. Indicator drawables come from the left compound drawable at index 0, or from the right
     * one at index 2 when the left is absent.
     */
    private void setupViews() {
        final DragLayer dragLayer = (DragLayer) findViewById(R.id.car_home);

        mWorkspace = (Workspace) dragLayer.findViewById(R.id.workspace);

        mDeleteZone = (DeleteZone) dragLayer.findViewById(R.id.delete_zone);

        mPreviousView = (Button) dragLayer.findViewById(R.id.previous_screen);
        mNextView = (Button) dragLayer.findViewById(R.id.next_screen);
        Drawable previousDraw = mPreviousView.getCompoundDrawables()[0];
        if (previousDraw == null) {
            previousDraw = mPreviousView.getCompoundDrawables()[2];
        }
        Drawable nextDraw = mNextView.getCompoundDrawables()[0];
        if (nextDraw == null) {
            nextDraw = mNextView.getCompoundDrawables()[2];
        }
        final Workspace workspace = mWorkspace;
        workspace.setIndicators(previousDraw, nextDraw);
        tintNotMainButton(mNextView);
        tintNotMainButton(mPreviousView);

        
        mPreviousView.setHapticFeedbackEnabled(false);
        mNextView.setHapticFeedbackEnabled(false);

        workspace.setOnLongClickListener(this);
        workspace.setDragger(dragLayer);
        workspace.setCarHome(this);
        
        mDeleteZone.setCarHome(this);
        mDeleteZone.setDragController(dragLayer);
        mDeleteZone.setColorFilter(mApp.getTintingColorFilter());

        dragLayer.setDragScoller(workspace);
        dragLayer.setDragListener(mDeleteZone);
    }

    private boolean isNeedShowVersionControl() {
        return VersionControl.checkPreviousVersion(this);
    }

    /**
     * Defaults to true, so the disclaimer shows until the user unchecks its box and accepts.
     */
    private boolean isNeedShowDisclaimer() {
        return mPrefs.getBoolean("settings.always_show_disclaimer", true);
    }

    /**
     * Dismisses the cached dialog if it is still showing before showDialog, which reuses the
     * instance built earlier by onCreateDialog; failures are only logged.
     */
    private void showRemoveOldVersionDialog() {
    	try {
	    	if (VersionControl_Dialog != null && VersionControl_Dialog.isShowing()) {
	            VersionControl_Dialog.dismiss();
	    	}
    	} catch (Exception ee) {
    		ee.printStackTrace();
    	}
    	showDialog(DIALOG_RemoveOldVersion_ID);
    }
    
    /**
     * Set when the user cancels the new-version dialog; later offers are then ignored for the life
     * of this activity instance.
     */
    boolean refuseInstallNew = false;
    
    /**
     * Stores the offer in the fields that onCreateDialog reads when it builds
     * DIALOG_Install_NewVersion.
     */
    private void showInstallNewVersionDialog(String newVersion, String appName, String installPath) {
    	if (!refuseInstallNew) {
	    	newVersionFound = newVersion;
	    	newappNameFound = appName;
	    	newappUrlFound = installPath;
	    	showDialog(DIALOG_Install_NewVersion);
    	}
    }
    
    String newVersionFound = null;
    String newappNameFound = null;
    String newappUrlFound = null;
    
    private void showDisclaimer() {
        // show the disclaimer only once until car mode is exited
        if (!mDisclaimerShown) {
            mDisclaimerShown = true;
        	try {
        		// Dismisses a cached disclaimer that is still showing before reshowing it;
        		// failures are only logged.
        		if (Disclamer_Dialog != null && Disclamer_Dialog.isShowing()) {
        			Disclamer_Dialog.dismiss();
        		}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			showDialog(DIALOG_DISCLAMER_ID);
        }
    }

    /**
     * Locks the workspace and starts a model load; mRestoring is cleared so onResume does not
     * start a second load for a restore.
     */
    private void startWorkspaceLoad(boolean forceReload) {

        mWorkspaceLoading = true;
        mRestoring = false;
        mModel.loadUserItems(mLocaleChanged, this, mLocaleChanged);
    }

    /**
     * Aborts the model's loaders; onResume reloads when the model reports the load was
     * interrupted.
     */
    private void stopWorkspaceLoad() {
        mWorkspaceLoading = false;

        mModel.abortLoaders();
    }

    /**
     * Android theme, meaning any index other than "1": tints every compound drawable through
     * mutate, so drawables shared with other buttons keep their own filter, and colors the text.
     * WP theme: replaces a state-list background with pressed, focused and default states in the
     * tint color; any other background stays as inflated.
     */
    public void tintButton(Button button) {
        if (!(currentThemeIndex + "").equals(mTHEME_WP)) {
            final Drawable[] drawables = button.getCompoundDrawables();
            for (int i = 0; i < drawables.length; i++) {
                final Drawable drawable = drawables[i];
                if (drawable != null) {
                    drawable.mutate().setColorFilter(mApp.getTintingColorFilter());
                }
            }
            button.setTextColor(mApp.getTintingColor());
        } else {
            Drawable drawable = button.getBackground();
            if (drawable != null && drawable instanceof StateListDrawable) {
                StateListDrawable states = new StateListDrawable();
                GradientDrawable focused = (GradientDrawable) getResources().getDrawable(R.drawable.button_shape_focused_wp);
                focused.setColor(mApp.getTintingColor());
                GradientDrawable pressed = (GradientDrawable) getResources().getDrawable(R.drawable.button_shape_pressed_wp);
                pressed.setColor(mApp.getTintingColor());
                // States are matched in insertion order, so pressed wins over focused and the
                // empty state set is the fallback.
                states.addState(new int[] { android.R.attr.state_pressed }, pressed);
                states.addState(new int[] { android.R.attr.state_focused }, focused);
                states.addState(new int[] {}, new ColorDrawable(mApp.getTintingColor()));
                button.setBackgroundDrawable(states);
            }
        }
    }

    /**
     * Same as the Android branch of tintButton; under the WP theme the button is left as inflated.
     */
    public void tintNotMainButton(Button button) {
        if (!(currentThemeIndex + "").equals(mTHEME_WP)) {
            final Drawable[] drawables = button.getCompoundDrawables();
            for (int i = 0; i < drawables.length; i++) {
                final Drawable drawable = drawables[i];
                if (drawable != null) {
                    drawable.mutate().setColorFilter(mApp.getTintingColorFilter());
                }
            }
            button.setTextColor(mApp.getTintingColor());
        }
    }

    /**
     * Calls unbind on each placeholder item created here and empties the list.
     */
    private void unbindDesktopItems() {
        Iterator<ItemInfo> iterator = mDesktopItems.iterator();
        while (iterator.hasNext()) {
            iterator.next().unbind();
        }
        mDesktopItems.clear();
    }

    /**
     * Drops color filters, drawable callbacks and the click listener so the drawables no longer
     * refer back to this view.
     */
    private void unbindIndicator(Button view) {
        if (view != null) {
            for (Drawable drawable : view.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.clearColorFilter();
                    drawable.setCallback(null);
                }
            }
            view.setOnClickListener(null);
        }
    }

    /**
     * Empties each CellLayout and drops its long-click listener; a null workspace is skipped.
     */
    private void unbindScreens() {
        if (mWorkspace != null) {
            int count = mWorkspace.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = mWorkspace.getChildAt(i);
                if (child instanceof CellLayout) {
                    CellLayout cellLayout = (CellLayout) child;
                    cellLayout.removeAllViewsInLayout();
                    cellLayout.setOnLongClickListener(null);
                }
            }
        }

    }

    /**
     * Tears down in dependency order: items and screens first, then actions, the delete zone and
     * workspace links, the arrow indicators, and finally the drag layer. It relies on the views
     * set up by setupViews.
     */
    private void unbindViews() {
        unbindDesktopItems();
        unbindScreens();
        mActionManager.unregisterAllActions();
        
        mDeleteZone.setCarHome(null);
        mDeleteZone.setDragController(null);
        mDeleteZone.setColorFilter(null);
        mDeleteZone.setOnLongClickListener(null);
        mDeleteZone = null;

        mWorkspace.setCarHome(null);
        mWorkspace.removeAllViewsInLayout();
        mWorkspace.setOnLongClickListener(null);
        mWorkspace.setDragger(null);
        mWorkspace = null;

        final DragLayer dragLayer = (DragLayer) findViewById(R.id.car_home);
        unbindIndicator(mNextView);
        unbindIndicator(mPreviousView);
        mNextView = null;
        mPreviousView = null;

        dragLayer.removeAllViewsInLayout();
        dragLayer.setDragScoller(null);
        dragLayer.setDragListener(null);

    }

    /**
     * Creates a removable action with token "addshortcut" at screen, x and y; onLongClick
     * recognizes that token and opens the pick dialog. The view is built in the current screen's
     * group even when screen differs.
     */
    protected void addShortcutActionInScreen(int screen, int x, int y, boolean insert) {
        ActionInfo actionInfo = new ActionInfo(CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_SHORTCUT);
        actionInfo.screen = screen;
        actionInfo.cellX = x;
        actionInfo.cellY = y;
        actionInfo.removable = true;
        actionInfo.setToken("addshortcut");

        final ViewGroup viewGroup = (ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen());
        mDesktopItems.add(actionInfo);
        mWorkspace.addInScreen(mActionManager.createView(viewGroup, actionInfo), screen, x, y, 1, 1, insert);
    }

    public void bindAppsAdded(ArrayList apps) {

    }

    /**
     * Removes the given apps' views only when the caller asks for it.
     */
    public void bindAppsRemoved(ArrayList apps, boolean removeFromWorkspace) {
        if(removeFromWorkspace) {
        	mWorkspace.removeItems(apps);
        }
    }

    public void bindAppsUpdated(ArrayList apps) {
        mWorkspace.updateShortcuts();
    }

    /**
     * Adds an inert button to every free cell of screens 0 to 2; the occupancy array is walked as
     * [j][k] and each free cell is placed at x = j, y = k.
     */
    public void initEmptyComponents() {
        final Workspace workspace = mWorkspace;
        final int childCount = workspace.getChildCount();
        for (int i = 0; i < childCount && i < 3; i++) {
            CellLayout group = (CellLayout) workspace.getChildAt(i);
            final boolean[][] occupied = group.getOccupiedCells();

            for (int j = 0; j < occupied.length; j++) {
                for (int k = 0; k < occupied[0].length; k++) {
                    if (!occupied[j][k]) {
                        View v = createEmptyComponent();
                        workspace.addInScreen(v, i, j, k, 1, 1, false);
                    }
                }
            }
        }
    }

    /**
     * Non-clickable, tag-less button in the theme's style; with no tag, onClick only logs it and
     * onLongClick falls to the CellInfo path.
     */
    public View createEmptyComponent() {
        final Button button = (Button) mInflater.inflate(getThemeButton(), null, false);
        button.setClickable(false);
        tintButton(button);
        return button;
    }

    public HashMap<String, View> getBindedShortcut() {
        return bindedShortCut;
    }

    /**
     * Posts binding work to itself so items are added on a later turn of the message loop. It
     * holds the activity weakly, so a queued message does not keep a finished activity reachable.
     */
    private static class DesktopBinder extends Handler implements MessageQueue.IdleHandler {

        /**
         * Message codes; handleMessage acts on MESSAGE_STAGE_BIND_ITEMS alone, other codes pass
         * through with no effect.
         */
        static final int MESSAGE_BIND_APPWIDGETS = 0xb;

        static final int MESSAGE_STAGE_BIND_ITEMS = 0x1;
        static final int MESSAGE_STAGE_BLUETOOTH_PAIRED = 0x3;
        static final int MESSAGE_STAGE_GPS_ENABLE = 0x4;
        static final int MESSAGE_STAGE_GPS_LOCATED = 0x5;
        private final WeakReference<CarHome> mLauncher;
        private final ArrayList<ItemInfo> mShortcuts;
        /**
         * Set when a newer binder replaces this one.
         */
        public boolean mTerminate = false;

        DesktopBinder(CarHome launcher, ArrayList<ItemInfo> shortcuts) {
            mLauncher = new WeakReference<CarHome>(launcher);
            mShortcuts = shortcuts;
        }

        /**
         * Posts one bind message carrying 0 as arg1 and the list size as arg2.
         */
        public void startBindingItems() {
            final int count = mShortcuts.size();
            obtainMessage(MESSAGE_STAGE_BIND_ITEMS, 0, count).sendToTarget();
        }

        public void startBindingAppWidgets() {
            obtainMessage(MESSAGE_BIND_APPWIDGETS).sendToTarget();
        }

        /**
         * Idle-handler hook; returning false removes it from the queue after one run.
         */
        @Override
        public boolean queueIdle() {

            startBindingAppWidgets();
            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns without work if the activity was collected or this binder was superseded.
            CarHome launcher = mLauncher.get();
            if (launcher == null || mTerminate) {
                return;
            }

            switch (msg.what) {
            case MESSAGE_STAGE_BIND_ITEMS:
                launcher.bindItems(mShortcuts, msg.arg1, msg.arg2);
                break;
            }
        }

    }

    /**
     * Walks the whole list, skipping items on screens that do not exist and items with a negative
     * cell. App and shortcut buttons are recorded in bindedShortCut even when hidden, but only
     * visible ones are placed; updateShortCutView can place a hidden one later. Ends with padding
     * and state restore in finishBindingItems.
     */
    private void bindItems(ArrayList<ItemInfo> shortcuts, int start, int count) {
        final Workspace workspace = mWorkspace;
        int screenCount = workspace.getChildCount();
        for (int i = 0; i < shortcuts.size(); i++) {
            ItemInfo item = shortcuts.get(i);
            if (item.screen < screenCount) {
                if (item.cellX < 0 || item.cellY < 0) {
                    Log.i(TAG, "Dirty data" + item);
                    continue;
                }
                switch (item.itemType) {
                case CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_APPLICATION:
                case CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_SHORTCUT: {
                    final View shortcut = createShortcut((ApplicationInfo) item);
                    Intent shortCutIntent = ((ApplicationInfo) item).intent;
                    if (shortCutIntent != null && shortCutIntent.getComponent() != null) {
                        String comName = shortCutIntent.getComponent().toShortString();
                        if (comName != null) {
                            this.bindedShortCut.put(comName, shortcut);
                        }
                    }
                    final int screen = item.screen;
                    if (item.isVisible())
                        workspace.addInScreen(shortcut, screen, item.cellX, item.cellY, 1, 1, false);
                    break;
                }
                case CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_ACTION:
                    View action = createAction(item);
                    workspace.addInScreen(action, item.screen, item.cellX, item.cellY, 1, 1, false);
                    break;

                case CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_APPWIDGET:

                    // Widgets are built through the host so they receive updates while it is
                    // listening.
                    int widgetId = ((WidgetInfo) item).appWidget_ID;
                    View v = createWidgetView(widgetId, item);
                    mWorkspace.addInScreen(v, item.screen, item.cellX, item.cellY, 1, 1, false);
                    break;
                }
            }
        }
        workspace.requestLayout();
        finishBindingItems();
    }

    /**
     * Runs after binding: pads free cells, refreshes shortcuts, restores focus from the onCreate
     * bundle, then applies the held-back onRestoreInstanceState. Only then is mWorkspaceLoading
     * cleared, unlocking long presses; in car mode it finally starts the version download.
     */
    public void finishBindingItems() {

        initEmptyComponents();
        fillUpShortcuts(3, mWorkspace.getChildCount());
        mWorkspace.updateShortcuts();
        mWorkspace.requestLayout();
        if (mSavedState != null) {
            if (!mWorkspace.hasFocus()) {
                mWorkspace.getChildAt(mWorkspace.getCurrentScreen()).requestFocus();
            }

            mSavedState = null;
        }
        try {
            if (mSavedInstanceState != null) {
                // Calls Activity's own restore now that item views exist, because the override
                // only stored the bundle.
                super.onRestoreInstanceState(mSavedInstanceState);
                if (mPendingCellInfo != null) {
                    View view = mWorkspace.getChildAt(mPendingCellInfo.screen);
                    mPendingCellInfo.cell = view.findViewById(mSavedInstanceState.getInt(RUNTIME_STATE_CURRENT_SCREEN));
                }
                mSavedInstanceState = null;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        mWorkspaceLoading = false;
        
        if (mCarModeEnabled) {
        	mAPIController.startDownloadVersion(this);
        }
    }

    /**
     * Replaces the pending cell's view with a shortcut for the picked activity on the current
     * screen and saves it to the database. Nothing is added if the model returns no info or a cell
     * coordinate is negative; any view already at the target cell is removed first.
     */
    void completeAddApplication(Context context, Intent data, CellLayout.CellInfo cellInfo) {

        if (cellInfo.cell != null) {
            removeCell(cellInfo);
        }
        cellInfo.screen = mWorkspace.getCurrentScreen();
        ApplicationInfo info = mModel.getApplicationInfo(context.getPackageManager(), data, context, null, -1, -1);

        if (info != null) {
            info.setActivity(data.getComponent(), 0);
            info.cellX = cellInfo.getCellX();
            info.cellY = cellInfo.getCellY();

            CellLayout cellLayout = (CellLayout) mWorkspace.getChildAt(cellInfo.screen);
            View child = this.createShortcut(info);

            View currentButton = cellLayout.findChildAt(cellInfo.getCellX(), cellInfo.getCellY());
            if (currentButton != null) {
                cellLayout.removeView(currentButton);
            }
            final int cellX = cellInfo.getCellX();
            final int cellY = cellInfo.getCellY();
            if (cellX >= 0 && cellY >= 0) {
                mWorkspace.addInScreen(child, cellInfo.screen, cellX, cellY, 1, 1, isWorkspaceLocked());
                CarHomeModel.addOrMoveItemInDatabase(this, info, CarHomeConfiguration.Favorites.CONTAINER_CARDOCKDESKTOP,
                        cellInfo.screen, cellX, cellY, false);
            }
        }
    }

    /**
     * Builds an ApplicationInfo from a picked activity and returns null when the package manager
     * cannot find it. The label falls back to the class name, and the intent gets new-task and
     * reset-task-if-needed flags.
     */
    private static ApplicationInfo infoFromApplicationIntent(final Context context, final Intent data) {
        ComponentName component = data.getComponent();
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo activityInfo = null;
        ApplicationInfo info = null;

        try {
            activityInfo = packageManager.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find ActivityInfo for selected application", e);
        }

        if (activityInfo != null) {
            info = new ApplicationInfo();
            info.title = activityInfo.loadLabel(packageManager);
            if (info.title == null) {
                info.title = activityInfo.name;
            }

            info.setActivity(component, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            info.setIconBitmap(activityInfo.loadIcon(packageManager));
            info.container = -1L;
        }

        return info;
    }

    /**
     * Builds in the current screen's group with the theme button layout.
     */
    View createShortcut(ApplicationInfo info) {
        return createShortcut(getThemeButton(), (ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()), info);
    }

    /**
     * Inflates the current theme's button, shows the icon above the text, tags it with info and
     * routes clicks and long clicks to this activity. Hidden items get GONE so they take no space.
     */
    View createShortcut(int layoutResId, ViewGroup parent, ApplicationInfo info) {
        final Button button = (Button) mInflater.inflate(getThemeButton(), parent, false);
        button.setCompoundDrawablesWithIntrinsicBounds(null, info.getIconBitmap(), null, null);
        button.setText(info.title);
        button.setTag(info);
        button.setClickable(true);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        tintButton(button);
        if (!info.isVisible()) {
            button.setVisibility(View.GONE);
        }
        return button;
    }

    /**
     * Leaves car mode and goes home, then tears down the dock receiver, the service binding, the
     * service and application state. Each teardown step has its own try so one failure does not
     * skip the rest; mDisclaimerShown is reset so the next session shows the disclaimer again.
     */
    public void exitCarMode() {
        mUiModeManager.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
        releaseReceiver();
        mDisclaimerShown = false;
        
		try {
			unbindService(serviceConnection);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
        
        try {
			stopService(new Intent(this, SystemService.class));
		} catch (Exception ee) {
			ee.printStackTrace();
		}
        
        try {
        	mApp.clear();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		
        System.gc();
        finish();
    }

    /**
     * Gets the action manager.
     */
    public ActionManager getActionManager() {
        return mActionManager;
    }

    public int getCurrentWorkspaceScreen() {
        return mWorkspace.getCurrentScreen();
    }

    /**
     * Gets the workspace.
     * 
     * @return Workspace
     */
    public Workspace getWorkspace() {
        return mWorkspace;
    }

    /**
     * Registers DockReceiver for ACTION_EXIT_CAR_MODE once; the flag stops repeated onResume calls
     * from registering again.
     */
    protected void initReceiver() {
        try {
            if (!mReceiverRegistered) {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
                registerReceiver(mDockReceiver, intentFilter);
                mReceiverRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCarModeEnabled() {
        return mCarModeEnabled;
    }

    /**
     * True while items load or a picker is open; onLongClick refuses to act while locked.
     */
    public boolean isWorkspaceLocked() {
        return mWorkspaceLoading || mWaitingForResult;
    }

    /**
     * Records model success or failure in mLoaderState.
     */
    public void loaderFinished(boolean success) {
        if (success) {
            mLoaderState = LOADER_STATE_SUCCESS;
        } else {
            mLoaderState = LOADER_STATE_FAILURE;
        }
    }

    /**
     * Click handlers for the screen arrow buttons.
     */
    public void nextScreen(final View v) {
        mWorkspace.scrollRight();
    }

    /**
     * The waiting flag is cleared before any check so a cancelled or failed pick still unlocks the
     * workspace. Nothing happens without a pending cell. Without RESULT_OK only a widget pick or
     * configuration goes on, so that its handler deletes the cancelled widget's id.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        mWaitingForResult = false;

        if ((resultCode == RESULT_OK || data != null && (requestCode == REQUEST_PICK_APPWIDGET
                || requestCode == CONFIGURE_APPWIDGET_REQUEST)) && mPendingCellInfo != null) {
            // Codes 2 and 3 have their own cases; the picker request codes 6 and 7 land in the
            // default case, which adds the picked application.
            switch (requestCode) {
            case 2:
                break;
            case 3:
                this.completeAddApplication(this, data, mPendingCellInfo);
                break;
            case REQUEST_PICK_APPWIDGET:
                handleAppWidgetPickResult(resultCode, data, mPendingCellInfo);
                break;
            case CONFIGURE_APPWIDGET_REQUEST:
                handleAppWidgetConfigureResult(resultCode, data);
                break;
            default:
                this.completeAddApplication(this, data, mPendingCellInfo);
                break;
            }
        }
    }

    /**
     * Does not call super, so back never finishes the activity; it only counts toward the exit
     * hint.
     */
    @Override
    public void onBackPressed() {
        handleExitHint();
    }

    /**
     * Action tags go to the ActionManager by token. App tags launch their intent unless hidden, in
     * which case the install-shortcut dialog is posted 300 ms later with the component's short
     * name. Any other tag, such as an empty placeholder's null, is only logged.
     */
    @Override
    public void onClick(final View view) {
        final Object tag = view.getTag();
        if (tag instanceof ActionInfo) {
            final ActionInfo actionInfo = (ActionInfo) tag;
            mActionManager.handleAction(actionInfo.getToken(), view);
        } else if (tag instanceof ApplicationInfo) {
            final Intent intent = ((ApplicationInfo) tag).intent;
            if (!((ApplicationInfo) tag).isVisible()) {
            	try {
	                String compName = intent.getComponent().toShortString();
	                Message msg = Message.obtain(mHandler, MSG_SHOW_SHORTCUT_AVAIL_DIALOG, compName);
	                mHandler.sendMessageDelayed(msg, 300);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
            } else {
            	startActivitySafely(intent);
            }
        } else {
            Log.i("//TODO:", "tag" + tag);
        }
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and shows a toast instead of crashing when no activity matches
     * or permission is denied; exceptions reach these catches because the startActivityForResult
     * override rethrows for negative codes.
     */
    void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "does not have the permission to launch " + intent, e);
            e.printStackTrace();
        }
    }

    /**
     * Re-evaluates brightness after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        adjustDayNighMode();
    }
    
    /**
     * Order matters here: prefs and theme are read first because setTheme must come before
     * setContentView, views must exist before setupViews and restoreState, and loading starts here
     * only when no saved screen is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
     	Utils.OSInfo();
        mPrefs = getSharedPreferences(SettingBase.class.getName(),
        		Context.MODE_PRIVATE);
        
		// A malformed settings.sys_theme leaves the static index as it was.
		try {
			currentThemeIndex = Integer.parseInt(mPrefs.getString(
					"settings.sys_theme", "1"));
		} catch (Exception ee) {
			ee.printStackTrace();
		}

        mBGColor = mPrefs.getString("settings.background_color", mDefaultBGColorBlack);
        
        // Any value other than "0" or "1" sets no style and keeps the manifest theme.
        if (mBGColor.equals(mDefaultBGColorBlack))
        	setTheme(R.style.Automotive_Wallpaper_blackNoTitleBar);
        else if (mBGColor.equals(mDefaultBGColorTranslucent))
        	setTheme(R.style.Automotive_Wallpaper_NoTitleBar);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
        mApp = (CarHomeApplication) getApplication();
        
        // Custom host makes every widget view a MyAppWidgetView carrying its id; provider changes
        // are only logged after the default handling.
        mHost = new AppWidgetHost(this, HOST_ID) {

			@Override
			protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
					AppWidgetProviderInfo appWidget) {
				return new MyAppWidgetView(appWidgetId);
			}

			@Override
			protected void onProviderChanged(int appWidgetId,
					AppWidgetProviderInfo appWidget) {
				super.onProviderChanged(appWidgetId, appWidget);
				Log.i(TAG, "onProviderChanged " + appWidgetId
						+ " appWidget  " + appWidget);
			}
   
         };
        mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Registers this activity with the application and keeps the returned model in the static
        // field.
        mModel = mApp.setLauncher(this);
        mHandler = new CarHomeHandler();
        mAPIController = new APIInterface(this);
        
        mActionManager = new ActionManager(this);
        mResources = getResources();
    	
        // Tint default: the text color resource for the Android theme, the fixed WP color
        // otherwise; a stored settings.tint_color overrides either.
        if ((currentThemeIndex + "").equals(mTHEME_Android))
        	mTintColor = mResources.getColor(R.color.Automotive_Color_Text);
        else {
        	// currentThemeIndex == 1 , WP
        	mTintColor = mDefaultTintColor_WP;
        }
            
        mApp.setupTintingColorFilter(mPrefs.getInt("settings.tint_color",
                mTintColor));
        setContentView(Themes_Layout_CarHome[currentThemeIndex]);
        // Adds a full-width LinearLayout holding an AdViewLayout as the drag layer's last child.
        LinearLayout adlayout = new LinearLayout(this);
        ViewGroup.LayoutParams adlayoutParams = new ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        adlayout.setLayoutParams(adlayoutParams);
        AdViewLayout adViewLayout = new AdViewLayout(this, "YOUR_ADVIEW_SDK_KEY");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adlayout.addView(adViewLayout, layoutParams);
        DragLayer layout = (DragLayer) findViewById(R.id.car_home);
        layout.addView(adlayout);
        adlayout.invalidate();
        
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Car mode is detected once here; later exits reach the activity through DockReceiver.
        if (mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
            mCarModeEnabled = true;
        }

        setupViews();
        
        mActionManager.setupActions();
        // Keeps the bundle for finishBindingItems and applies screen and pending-add state before
        // loading begins.
        mSavedState = savedInstanceState;
        restoreState(mSavedState);
        
        if (mSavedInstanceState != null) {
            mSavedInstanceState = null;
        }
        
        if (!mRestoring) {
            startWorkspaceLoad(true);
        }
        
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
        // One-shot flag: cleared and committed before TrackConfigActivity is started, so it opens
        // only once.
        boolean gotoFriends = mPrefs.getBoolean("pref_gotofriends", false);
        if (gotoFriends) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("pref_gotofriends", false);
            editor.commit();
            Intent myIntent = new Intent(this, TrackConfigActivity.class);
            startActivity(myIntent);
        }
    }
    
    /**
     * True until the first onResume of this instance; saved across recreation so first-run work is
     * not repeated.
     */
    private boolean firstCreated = true;

    /**
     * Applies status bar and brightness settings, starts and binds SystemService and registers the
     * dock receiver on every resume. Only the first resume shows the old-version dialog or,
     * failing that, the disclaimer, and may start GPS and video recording.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mPrefs.getBoolean("settings.hide_statusbar", false)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        screenLockManager.wakeUpIfScreenOff();
        adjustDayNighMode();
        
		// start system service
        Intent serviceIntent = new Intent(this,SystemService.class);
        startService(serviceIntent);
        // Binding with flags 0 does not create the service; the startService call just before it
        // does.
        bindService(serviceIntent, serviceConnection, 0);
        
        initReceiver();
        mWorkspace.requestLayout();

        if (firstCreated) {
        	firstCreated = false;
            mAPIController.setFirstRun();
            // The old-version dialog's buttons each show the disclaimer afterwards, so only one of
            // the two appears at a time.
            if (isNeedShowVersionControl()) {
            	showRemoveOldVersionDialog();
            } else if (isNeedShowDisclaimer()){
            	showDisclaimer();
            }
            checkIfStartGPSAtResume();
            ReenableCarModeReceiver.startVideoRecordingIfConfigured(this);
        }

        // Reloads when onCreate deferred the load for a restore, or when onStop aborted one.
        if (mRestoring || mModel.isLoadingInterrupted()) {
            startWorkspaceLoad(true);
        }
        mActionManager.handleResume();
    }

    /**
     * Widget listening and the status receiver are paired with onStop; unregistering there without
     * this registration would throw IllegalArgumentException.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	mHost.startListening();
		IntentFilter f = new IntentFilter();
		// Broadcast actions handled by mStatusListener; the filter is copied into a new
		// IntentFilter on registration.
		f.addAction("eltelor.battery.charging");
		f.addAction("eltelor.battery.discharging");
		f.addAction("eltelor.lowbattery");
		f.addAction("eltelor.hotbattery");
		f.addAction(Intent.ACTION_SCREEN_ON);
		f.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mStatusListener, new IntentFilter(f));
	}

    /**
     * Aborts any load so onResume can restart it, and stops widget updates and status broadcasts
     * while hidden.
     */
    @Override
    protected void onStop() {
    	stopWorkspaceLoad();
    	mHost.stopListening();
    	unregisterReceiver(mStatusListener);
    	super.onStop();
    }
    
    /**
     * Removes queued messages and drops the handler, marks the activity destroyed so late model
     * results are ignored, and detaches from the application before views are unbound. The system
     * screen-off timeout is written back if screenOff changed it.
     */
    @Override
    protected void onDestroy() {
        try {
        	mHandler.removeCallbacksAndMessages(null);
        	mHandler=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
        mDestroyed = true;
        stopWorkspaceLoad();
        mApp.setLauncher(null);

        unbindViews();
        closeSystemDialogs_2();
        releaseReceiver();
        // exitCarMode may have unbound already; the second unbind only throws and is logged.
        try {
            unbindService(serviceConnection);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
        
        mPrefs = null;
        mPrefChangeListener = null;
        screenLockManager = null;
        recoverSystemScreenOffTimeOut();
        super.onDestroy();
    }

    /**
     * showDialog builds each id once unless removeDialog is called; the version and disclaimer
     * dialogs are also cached in fields so they can be dismissed before reshowing.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;

        switch (id) {
        case DIALOG_RemoveOldVersion_ID:
        	if (VersionControl_Dialog == null) {
				VersionControl_Dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.Dialog_BlackBG))
						.setIcon(com.weibo.android.R.drawable.alert_dialog_icon)
						.setTitle(R.string.dialog_title_old_version_exists)
						.setMessage(R.string.dialog_title_old_version_msg)
						.setPositiveButton(R.string.btn_remove,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										VersionControl.removeAllOldPackages(CarHome.this);
										showDisclaimer();
										dialog.dismiss();
									}
								})
						.setNegativeButton(com.weibo.android.R.string.utils_btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showDisclaimer();	
										dialog.dismiss();
									}
								}).create();
            }	
        	dialog = VersionControl_Dialog;
            break;
        case DIALOG_DISCLAMER_ID:
            if (Disclamer_Dialog == null) {
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.disclaimer, null);
                TextView termofService = (TextView) textEntryView.findViewById(R.id.disclaimer_tos);
                termofService.setMovementMethod(LinkMovementMethod.getInstance());
              
                final CheckBox checkBox = (CheckBox)textEntryView.findViewById(R.id.disclaimer_checkbox);

                // The checkbox starts from the saved flag; only Accept writes it back, so
                // cancelling keeps the old setting.
                boolean alwaysShowDisclamer = mPrefs.getBoolean(
                		"settings.always_show_disclaimer", true);
                
                checkBox.setChecked(alwaysShowDisclamer);

                Disclamer_Dialog = new AlertDialog.Builder(
						new ContextThemeWrapper(this,
								R.style.Dialog_BlackBG))
						.setView(textEntryView)
						.setPositiveButton(R.string.btn_accept,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										SharedPreferences.Editor prefs = mPrefs
												.edit();
										prefs.putBoolean(
												"settings.always_show_disclaimer",
												checkBox.isChecked());
										prefs.commit();

										dialog.dismiss();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
							}
						}).create();
            }
            dialog = Disclamer_Dialog;
            break;
        case DIALOG_PICK_ShortcutOrWidget:
            final CharSequence[] items = new CharSequence[] { getText(R.string.Dialog_pick_sc_or_wg_opt_app),
                    getText(R.string.Dialog_pick_sc_or_wg_opt_wg)

            };
            // Item 0 opens the app picker and item 1 the widget picker; both target the
            // mPendingCellInfo set before the dialog opened.
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_BlackBG))
                    .setTitle(R.string.Dialog_pick_sc_or_wg_title)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                pickShortcut();
                            } else {
                                pickWidget();
                            }
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.Dialog_pick_sc_or_wg_btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();

            break;
        case DIALOG_Install_NewVersion:
        	{
		        	// Message reads app name, first part, version, second part, using the fields
		        	// set by showInstallNewVersionDialog.
		        	String text = (new StringBuilder()).append(newappNameFound)
						.append(getResources().getString(R.string.version_control_haveupdate_part1))
						.append(newVersionFound).append(getResources().getString(R.string.version_control_haveupdate_part2)).toString();
        
		        dialog =new AlertDialog.Builder(new ContextThemeWrapper(this,
						R.style.Dialog_BlackBG))
							.setIcon(com.weibo.android.R.drawable.alert_dialog_icon)
							.setTitle(R.string.dialog_newversionfound_title)
							.setMessage(text)
							.setPositiveButton(R.string.dialog_newversionfound_btninstall,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) {
										// Only http or https paths are opened with ACTION_VIEW;
										// anything else just closes the dialog.
										if (newappUrlFound != null &&
												(newappUrlFound.startsWith("http://") || 
													newappUrlFound.startsWith("https://"))) {
											Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newappUrlFound));
											startActivity(myIntent);
										}	
										dialog.dismiss();
									}
								})
							.setNegativeButton(com.weibo.android.R.string.utils_btn_cancel,
									new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Stops further new-version offers for this activity
										// instance.
										refuseInstallNew = true;
										dialog.dismiss();
									}
								}).create();
        	}
            break;
            case DIALOG_SHORTCUT_AVAIL_ID:
            // Uses the component name stored by the MSG_SHOW_SHORTCUT_AVAIL_DIALOG handler.
            dialog = mAPIController.createInstallShortcutDialog(this, needInstallCompName);
            break;
            case DIALOG_BATTERY_OVERHEAT:
            	// Returns null when the service is not bound or the user cancelled the screen-off,
            	// so nothing shows. Otherwise the dialog takes temperature, level and charging
            	// state from the service at build time, with the temperature cast to int.
            	try {
            		if (serviceConnection.getService() == null || isUserCancelScreenOff()) {
            			dialog = null;
            			break;
            		}
            		
            		currentBatteryDialog = screenLockManager.createBatteryScreenOffDialog(this, 
            				(int) serviceConnection.getService().getBatteryTemperature(),
            				serviceConnection.getService().getBatteryLevel(),
            				serviceConnection.getService().isCharging());
            		dialog = currentBatteryDialog;
				} catch (Exception ee) {
					ee.printStackTrace();
					dialog = null;
	            	currentBatteryDialog = null;
				}    	
				break;
            case ExitAction.Dialog_OnExitSelectionDialog: {
                ActionManager.Action exitAction = mActionManager.getAction(ExitAction.ACTION_TOKEN);

                dialog = (exitAction != null && exitAction instanceof ExitAction ? ((ExitAction) exitAction)
                        .createExitSelectionDialog(this) : null);
                break;
            }
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

	/**
	 * Plays the alarm ringtone, or the default notification sound when no alarm is set, on the
	 * alarm stream.
	 */
	private void playAlarmSound() {
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
		Ringtone ringtone = RingtoneManager.getRingtone(this,
				alarm != null ? alarm : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.setStreamType(AudioManager.STREAM_ALARM);
			ringtone.play();
		}
	}

    /**
     * Stores the bundle and skips super; finishBindingItems calls super once items exist, so
     * restored view state lands on real views.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        mSavedInstanceState = bundle;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void previousScreen(final View v) {
        mWorkspace.scrollLeft();
    }

    /**
     * Asks for any launcher activity through ACTION_PICK_ACTIVITY; the chosen activity's intent
     * comes back to onActivityResult.
     */
    void processShortcut(int requestCodeApplication) {

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        
        startActivityForResult(pickIntent, requestCodeApplication);

    }

    /**
     * Allocates a widget id up front and passes it to the system picker; if the pick ends without
     * RESULT_OK, the result handler deletes that id.
     */
    void processWidget(int requestCodeWidget) {

        final Intent childIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        int appWidgetId = mHost.allocateAppWidgetId();
        childIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
   
        startActivityForResult(childIntent, requestCodeWidget);

    }

    /**
     * Unregisters only if registered, so exitCarMode followed by onDestroy does not unregister
     * twice.
     */
    protected void releaseReceiver() {
        try {
            if (mReceiverRegistered) {
                unregisterReceiver(mDockReceiver);
                mReceiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores screen, flags and a pending add. A saved screen of 0 or more sets mRestoring, which
     * moves the load to onResume. The pending cell gets its screen and spans and is marked valid,
     * so a later save keeps it.
     */
    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            final int currentScreen = savedState.getInt(RUNTIME_STATE_CURRENT_SCREEN, -1);
            if (currentScreen > -1) {
                mWorkspace.setCurrentScreen(currentScreen);
                mRestoring = true;
            }
            mDisclaimerShown = savedState.getBoolean(STATE_DISCLAIMER_SHOWN, false);
            firstCreated = savedState.getBoolean(STATE_FIRST_CREATED, true);
            userCancelScreenOff=savedState.getBoolean(STATE_USER_CANCEL_SCREENOFF, false);
            final int addScreen = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SCREEN, -1);
            if (addScreen > -1) {
                mPendingCellInfo = new CellLayout.CellInfo();
                final CellLayout.CellInfo addItemCellInfo = mPendingCellInfo;
                addItemCellInfo.valid = true;
                addItemCellInfo.screen = addScreen;
                addItemCellInfo.spanX = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SPAN_X);
                addItemCellInfo.spanY = savedState.getInt(RUNTIME_STATE_PENDING_ADD_SPAN_Y);
            }
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int requestcode) {
        // Negative request codes are fire-and-forget and leave the workspace unlocked; a failed
        // launch for a result is swallowed and unlocks the workspace, since no result will come
        // back. A plain start (startActivity passes -1) rethrows, so its caller can fall back.
        if (requestcode >= 0) {
            mWaitingForResult = true;
        }
        try {
			super.startActivityForResult(intent, requestcode);
		} catch (Exception ee) {
			if (requestcode < 0) throw ee;
			mWaitingForResult = false;
			ee.printStackTrace();
		}
    }
    
    /**
     * Model from the latest onCreate; null before any instance has been created.
     */
    static CarHomeModel getModel() {
        return mModel;
    }


    /**
     * Reads mAPIController.applications: entry "main" holds the latest version at index 2 and its
     * install path at 3; other entries hold a name at 0, the installed version at 1 and the latest
     * at 2. Versions are compared as floats, so installed 1.5 and latest 1.6 gives 1.6 > 1.5 and
     * an offer.
     */
    public void ShowVersionHint() {
        try {
        	if (mAPIController != null && mAPIController.applications != null
						&& mAPIController.applications.size() > 0
						&& mAPIController.applications.get("main") != null) {
				String[] mainVersion = mAPIController.applications.get("main");

				// A version name that does not parse throws, and the outer catch ends the whole
				// check.
				float now = Float.valueOf(CarHomeModel.getVersionName(this,
						new ComponentName(this, getClass().toString())));
				// Keeps to one notice: the main dialog, or else a toast for the first newer entry
				// found.
				boolean toastOnlyOnce = false;
				if (Float.valueOf(mainVersion[2]) > now) {
					showInstallNewVersionDialog(mainVersion[2],
							getResources().getString(
									R.string.cardock_app_name), mainVersion[3]);
					toastOnlyOnce = true;
				}
				if (mAPIController.applications.size() > 1) {
					for (Object key : mAPIController.applications.keySet()
							.toArray()) {
						if (key != null && key instanceof String) {

							String compName = (String) key;
							if (!compName.equals("main")) {

								String[] anotherVersion = mAPIController.applications
										.get(key);
								if (anotherVersion[0] != null
										&& anotherVersion[2] != null) {

									// Versions that fail to parse count as 0.
									float appnow = 0;
									try {
										appnow = Float.valueOf(anotherVersion[1]);
									} catch (Exception e) {
										e.printStackTrace();
									}

									float appLastest = 0;
									try {
										appLastest = Float
												.valueOf(anotherVersion[2]);
									} catch (Exception e) {
										e.printStackTrace();
									}

									// Each entry with a newer version posts a 300 ms delayed
									// message that runs updateShortCutView for that component.
									if (appLastest > appnow) {
										Message msg = Message.obtain(mHandler,
												MSG_SHORTCUT_VERSION_AVAILABLE,
												compName);

										mHandler.sendMessageDelayed(msg, 300);
									}
									if (!toastOnlyOnce) {
										if (appLastest > appnow) {
											toastOnlyOnce = true;
											String text = (new StringBuilder())
													.append("\"")
													.append(anotherVersion[0])
													.append("\"")
													.append(getResources()
															.getString(
																	R.string.version_control_haveupdate_part1))
													.append(anotherVersion[2])
													.append(getResources()
															.getString(
																	R.string.version_control_haveupdate_part2))
													.toString();
											Toast.makeText(this, text, Toast.LENGTH_LONG)
													.show();
										}
									}
								}
							}
						}
					}
				}
			}
        	
		} catch (Exception ee) {

           ee.printStackTrace();
        }
    }

    /**
     * Marks the bound shortcut's item as not visible, removes whatever occupies its cell and puts
     * the stored button there, visible. Because the item is now flagged hidden, a click on that
     * button opens the install-shortcut dialog instead of launching. Unknown names or a missing
     * screen do nothing.
     */
    void updateShortCutView(String comName) {
        if (this.bindedShortCut.containsKey(comName)) {
            View view = bindedShortCut.get(comName);
            if (view != null) {
                if (view.getTag() instanceof ItemInfo) {
                    ItemInfo info = (ItemInfo) view.getTag();
                    final int screen = info.screen;
                    final int cellX = info.cellX;
                    final int cellY = info.cellY;
                    info.setVisible(false);
                    final CellLayout cellLayout = (CellLayout) this.mWorkspace.getChildAt(screen);
                    if (cellLayout != null) {
                        View theEmpty = cellLayout.findChildAt(cellX, cellY);
                        if (theEmpty != null) {
                            cellLayout.removeView(theEmpty);
                        }

                        view.setVisibility(View.VISIBLE);
                        this.mWorkspace.addInScreen(view, screen, cellX, cellY, 1, 1, false);
                    }
                }
            }
        }
    }
    /**
     * Propagate remove package
     */
    private void removeShortcutsForPackage(final String packageName) {
        // Null or empty package names are ignored.
        if (packageName != null && packageName.length() > 0) {
            this.mWorkspace.removeShortcutsForPackage(packageName);
        }
    }

    /**
     * With RESULT_OK, a widget with a configure activity is sent there and added later by
     * handleAppWidgetConfigureResult; one without is added straight into the cell and saved.
     * Without RESULT_OK the allocated id is deleted. The id comes from the returned intent's
     * extras.
     */
    void handleAppWidgetPickResult(int resultCode, Intent intent, CellLayout.CellInfo cellInfo) {
    	if (cellInfo!= null) {
	        Bundle extras = intent.getExtras();
	        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
	        if (resultCode == RESULT_OK) {
	            AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
	            if (appWidget.configure != null) {
	            	configureAppWidget(CONFIGURE_APPWIDGET_REQUEST, appWidgetId,
	            			appWidget.configure);
	            } else {
	            	if (cellInfo.cell != null) {
	                    removeCell(cellInfo);
	                }     
	            	View v = createWidgetView(appWidgetId,
	            			mModel.getWidgetItemInfo(this, appWidgetId));
	           		int cellX = cellInfo.getCellX();
	        		int cellY = cellInfo.getCellY();
	        		if (cellX >= 0 && cellY >= 0) {
	        			mWorkspace.addInScreen(v, cellInfo.screen, cellX, cellY, 1, 1, true);
	        			ItemInfo info = mModel.getWidgetItemInfo(this, appWidgetId);
	        			CarHomeModel.addOrMoveItemInDatabase(this, info,
	        					CarHomeConfiguration.Favorites.CONTAINER_CARDOCKDESKTOP, cellInfo.screen,
	        					cellX, cellY, false);
	        		}	
	            } 
	        } else {
	            mHost.deleteAppWidgetId(appWidgetId);
	        }
    	} else {
    		Log.i(TAG, "handleAppWidgetPickResult null cell");
    	}
    }
     

    /**
     * Adds the configured widget at mPendingCellInfo and saves it on RESULT_OK, or deletes the id
     * otherwise. A negative id is only logged.
     */
    void handleAppWidgetConfigureResult(int resultCode, Intent data) {
    	if (mPendingCellInfo != null) {
	        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
	        Log.d("TAG", "resultCode=" + resultCode + " appWidgetId=" + appWidgetId);
	        if (appWidgetId < 0) {
	            Log.w("TAG", "was no preference for PENDING_APPWIDGET_ID");
	        } else {
	            if (resultCode == RESULT_OK) {
	            	
		           	if (mPendingCellInfo.cell != null) {
		                    removeCell(mPendingCellInfo);
		            } 
		           	View v = createWidgetView(appWidgetId,
		           			mModel.getWidgetItemInfo(this, appWidgetId));		              
		           	int cellX = mPendingCellInfo.getCellX();
		    		int cellY = mPendingCellInfo.getCellY();
		    		if (cellX >= 0 && cellY >= 0) {
		    			mWorkspace.addInScreen(v, mPendingCellInfo.screen, mPendingCellInfo.getCellX(), mPendingCellInfo.getCellY(), 1, 1, true);
		    			ItemInfo info = mModel.getWidgetItemInfo(this, appWidgetId);
		    			CarHomeModel.addOrMoveItemInDatabase(this, info,
		        					CarHomeConfiguration.Favorites.CONTAINER_CARDOCKDESKTOP, mPendingCellInfo.screen,
		        					mPendingCellInfo.getCellX(), mPendingCellInfo.getCellY(), false);
		    		} else {
		    			Log.i(TAG, "dirty data" + v);
		    		}	
				   	
	            } else {
	            	mHost.deleteAppWidgetId(appWidgetId);
	            }
	        }
    	} else {
    		Log.i(TAG, "handleAppWidgetPickResult null cell");
    	}
    }

    /**
     * Starts the provider's configure activity for the id; startActivityForResult sets
     * mWaitingForResult, keeping the workspace locked until it returns.
     */
    void configureAppWidget(int requestCode, int appWidgetId, ComponentName configure) {
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setComponent(configure);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivityForResult(intent, requestCode);
    }

    AppWidgetManager mAppWidgetManager;
    AppWidgetHost mHost = null;

    /**
     * The host creates a MyAppWidgetView; tagging it with info lets onLongClick treat it as an
     * item and start a drag.
     */
    View createWidgetView(int widgetId, ItemInfo info) {
    	AppWidgetProviderInfo appWidget =
    		mAppWidgetManager.getAppWidgetInfo(widgetId);
    	
    	View v = mHost.createView(this, widgetId, appWidget);
    	v.setTag(info);
		v.setClickable(true);
		v.setOnLongClickListener(this);	
		return v;
    }

    /**
     * Widget view that remembers its id and long-click listener and serves as its own context menu
     * info, so a menu handler can read appWidgetId.
     */
    class MyAppWidgetView extends AppWidgetHostView implements ContextMenu.ContextMenuInfo {

        int appWidgetId;

        MyAppWidgetView(int appWidgetId) {
            super(CarHome.this);
            this.appWidgetId = appWidgetId;
        }
        /**
         * Copy of the listener set through setOnLongClickListener, returned by
         * getOnLongClickListener.
         */
        OnLongClickListener longClickListener;
        
        @Override
        public void setOnLongClickListener(OnLongClickListener l) {
        	super.setOnLongClickListener(l);
        	longClickListener = l;
        }

        public OnLongClickListener getOnLongClickListener() {
        	return longClickListener;
        }

        @Override
        public void updateAppWidget(RemoteViews remoteViews) {
            super.updateAppWidget(remoteViews);
		}
        
        @Override
        public ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return this;
        }
    }

    /**
     * Forwards the flag to the bound service; a RemoteException is only logged.
     */
    public void setTemporaryRecordTrack(boolean t) {
        try {
		    serviceConnection.getService().setTemporaryRecordTrack(t);
		} catch (RemoteException e) {
		    e.printStackTrace();
		}
     
    }

	/**
	 * Theme changes only update the static index, affecting buttons inflated later. Tint changes
	 * rebuild the filter and retint the arrows and shortcuts. Background changes recreate the
	 * activity so onCreate applies the new window style.
	 */
	public class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("settings.sys_theme".equals(key)) {
                try {
                    currentThemeIndex = Integer.parseInt(prefs.getString(
                    		"settings.sys_theme", "1"));   
                } catch (Exception ee) {
                    ee.printStackTrace();
                }              
            } else if ("settings.tint_color".equals(key)) {
                CarHome.this.mApp.setupTintingColorFilter(prefs.getInt("settings.tint_color", mTintColor));
                if(mNextView != null && mPreviousView != null) {
                	tintNotMainButton(mNextView);
                	tintNotMainButton(mPreviousView);
                } else {
                	Log.i(TAG, "wrong state" + mNextView);
                }
                mWorkspace.updateShortcuts();
                mWorkspace.requestLayout();
            } else if ("settings.background_color".equals(key)) {
				try {
					// recreate is looked up by reflection; where it is missing the activity
					// finishes and restarts with its own intent.
					Method method = CarHome.this.getClass().getMethod("recreate");
					method.invoke(CarHome.this);
				} catch (Exception e) {
					finish();
					startActivity(getIntent());
				}
            }
		}
	}
	
	/**
	 * Exits car mode when the system broadcasts ACTION_EXIT_CAR_MODE.
	 */
	public class DockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			CarHome.this.exitCarMode();
		}	
	}
	
	/**
	 * Reads the same preferences file as mPrefs; settings.recordinglocation defaults to false.
	 */
	public boolean isRecordingTrack() {
		SharedPreferences prefs = getSharedPreferences(SettingBase.class.getName(),
                Context.MODE_PRIVATE);
		return prefs.getBoolean("settings.recordinglocation", false);
	}

	/**
	 * The search key opens VoiceSearchActivity instead of the system search UI; returning false
	 * reports that no search was started.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this, VoiceSearchActivity.class);
		startActivity(intent);
		return false;
	}
	
	/**
	 * Starts GPS on the first resume unless settings.auto_start_gps is false; it defaults to true.
	 */
	private void checkIfStartGPSAtResume() {
        if (mPrefs.getBoolean("settings.auto_start_gps", true)) {
            GPSUtils.startGPS(this);
        }
	}
	
	/**
	 * Stops GPS only when settings.auto_stop_gps is set; it defaults to false.
	 */
	private void checkIfStopGPSAtStop() {
        if (mPrefs.getBoolean("settings.auto_stop_gps", false)) {
            GPSUtils.stopGPS(this);
        }
	}
	
	/**
	 * Cached dialogs from onCreateDialog, kept so the show methods can dismiss a visible one
	 * before reshowing.
	 */
	Dialog Disclamer_Dialog = null, VersionControl_Dialog = null;
	
    /**
     * Registered in onStart and unregistered in onStop. Battery intents become handler messages,
     * discharging re-allows the overheat prompt, screen-on restores the timeout, and screen-off
     * closes an open battery dialog.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
		
			// The low-battery message does nothing, and charging clears any pending one.
			if (action.equals("eltelor.lowbattery")) {
				mHandler.sendEmptyMessage(MSG_BATTERY_LOW);
			} else if (action.equals("eltelor.battery.charging")) {
				mHandler.removeMessages(MSG_BATTERY_LOW);
				mHandler.sendEmptyMessage(MSG_BATTERY_CHARGING);
			} else if(action.equals("eltelor.battery.discharging")) {
				userCancelScreenOff=false;
			} else if (action.equals("eltelor.hotbattery")) {
				// The prompt waits 6 seconds; the handler then checks whether the user cancelled
				// or a dialog is already up.
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_BATTERY_HOT_PROMPT, 6000);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				recoverSystemScreenOffTimeOut();
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (currentBatteryDialog != null && currentBatteryDialog.isShowing()) {
					try {
						currentBatteryDialog.cancel();
						currentBatteryDialog.dismiss();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Created with this activity at field initialization, before onCreate runs; used for wake-up
	 * and the battery dialog, and dropped in onDestroy.
	 */
	ScreenLockManager screenLockManager=new ScreenLockManager(this);
	Dialog currentBatteryDialog = null;
	
	/**
	 * Dispatches UI work posted by broadcasts, clicks and the version check. Code 1 forwards
	 * MSG_LIVE_FETCHED to the bound service.
	 */
	public class CarHomeHandler extends Handler {
		@Override
		public void handleMessage(Message m) {
			switch(m.what) {
			case 1:
				try {
					serviceConnection.getService().sendMessage(SystemService.MSG_LIVE_FETCHED);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				break;	
			case MSG_SHOW_VERSION_INFO:
				ShowVersionHint();
                break;
			case MSG_EXIT_HINT_SHOW:
                doExitHintShow();
                break;
			case MSG_EXIT_HINT_HIDE:
                doExitHintHide();
                break;
			case MSG_EXIT_HINT_RESET_COUNT:
                doExitHintResetCount();
                break;
			case MSG_BATTERY_LOW:
				break;
			case MSG_SHOW_BATTERY_HOT_PROMPT:
				// Skipped when the user cancelled or a battery dialog is up; otherwise the old
				// dialog is removed so onCreateDialog rebuilds it with current readings, then the
				// alarm sounds and it shows.
				if (userCancelScreenOff || 
						(currentBatteryDialog != null && currentBatteryDialog.isShowing())) {
					break;
				}
				currentBatteryDialog = null;
				removeDialog(DIALOG_BATTERY_OVERHEAT);
				playAlarmSound();
				showDialog(DIALOG_BATTERY_OVERHEAT);
				break;
			case MSG_SHORTCUT_VERSION_AVAILABLE:
				Object obj = m.obj;
				if (obj != null && obj instanceof String) {
					updateShortCutView((String)obj);
				}
				break;
			case MSG_SHOW_NAVIGATION_SET_HINT:
				Toast.makeText(CarHome.this, R.string.nav_set_hint, Toast.LENGTH_LONG).show();
				break;
			// Stores the component name before showDialog, which builds the dialog from
			// needInstallCompName; removeDialog forces a rebuild for each name.
			case MSG_SHOW_SHORTCUT_AVAIL_DIALOG:
				obj = m.obj;
				if (obj != null && obj instanceof String) {
					needInstallCompName = (String) obj;
					removeDialog(DIALOG_SHORTCUT_AVAIL_ID);
					showDialog(DIALOG_SHORTCUT_AVAIL_ID);
				}	
				break;
			}
		}
	}
	
	/**
	 * Set when the user cancels the screen-off and cleared by a discharging broadcast; saved
	 * across recreation.
	 */
	private boolean userCancelScreenOff=false;
	/**
	 * Writes the saved timeout back only if screenOff changed it and a value was read, then
	 * forgets both, so repeated calls do nothing.
	 */
	private void recoverSystemScreenOffTimeOut() {
		try {
			if (systemScreenOffTimeOutChanged && systemScreenOffTimeOut != null) {
				Settings.System.putString(getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT,
						systemScreenOffTimeOut);
				systemScreenOffTimeOutChanged = false;
				systemScreenOffTimeOut = null;
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * Shortens the system screen-off timeout to 15000 ms, that is 15 seconds. The original value
	 * is saved first; a second call before recovery does nothing, so the saved value stays the
	 * user's own. Failures to read or write settings are only logged.
	 */
	public void screenOff() {
		try {
			if (!systemScreenOffTimeOutChanged) {
				if (systemScreenOffTimeOut == null) {
					systemScreenOffTimeOut = Settings.System.getString(
							getContentResolver(),
							Settings.System.SCREEN_OFF_TIMEOUT);
				}
				systemScreenOffTimeOutChanged = true;
				Settings.System.putString(getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, "15000");
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}		
	}
	
	String systemScreenOffTimeOut = null;

	boolean systemScreenOffTimeOutChanged = false;

    /**
     * Binding to SystemService; getService is used by the battery dialog, the handler and
     * setTemporaryRecordTrack.
     */
    private final SystemServiceConnection serviceConnection = new SystemServiceConnection();
    
    public boolean isUserCancelScreenOff() {
    	return userCancelScreenOff;
    }
    
	/**
	 * Marks the cancel and restores the timeout at once; the overheat prompt stays off until a
	 * discharging broadcast clears the flag.
	 */
	public void userCancelScreenOff() {
		userCancelScreenOff = true;
		recoverSystemScreenOffTimeOut();
	}

	/**
	 * Before ECLAIR the framework has no onBackPressed dispatch, so back is routed to it here.
	 * Camera key and code 247 on key down open the video recorder when available, else the still
	 * camera, and report the key as used; every other key goes to super.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean keyUsed = true;
		int sysVersionCode = Build.VERSION.SDK_INT;
		if ((sysVersionCode < Build.VERSION_CODES.ECLAIR)
				&& keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN 
				&& (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == 247)) {
			if (RecordAction.isVideoRecordingAvailable()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setComponent(new ComponentName("com.eltelor.media", "com.eltelor.media.VideoRecordingActivity"));
			    startActivity(intent);
			} else {
			    Intent intent = new Intent();
			    intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			    startActivity(intent);
			}
		}
		else {
			keyUsed = super.onKeyDown(keyCode, event);
		}
		return keyUsed;
	}

	/**
	 * Refuses while locked or while the workspace disallows long press. An add-shortcut action
	 * opens the pick dialog for its cell. Other actions first get their own long-click handler; if
	 * that declines, removable ones start a drag and others return false. Views without an
	 * ItemInfo tag use the parent CellLayout's CellInfo: an empty valid cell disables further long
	 * press, a tagged cell starts a drag.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (isWorkspaceLocked() || !mWorkspace.allowLongPress()) {
            return false;
		}
		if (v.getTag() != null && v.getTag() instanceof ItemInfo) {
        	ItemInfo info = (ItemInfo) v.getTag();
        	if (info instanceof ActionInfo) {
        		ActionInfo actionInfo = (ActionInfo)info;
        		if (actionInfo.getToken() != null 
        				&& actionInfo.getToken().equals("addshortcut")) {
        			mWorkspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, 
        					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        			
                    // Cell info points at the placeholder view so the add flow can remove it
                    // before adding the picked item.
                    CellLayout.CellInfo cellInfo = new CellLayout.CellInfo();
                    cellInfo.screen = actionInfo.screen;
                    cellInfo.cell = v;
                    showPickShortcutOrWidgetDialog(cellInfo);
        		} else {
            		boolean ret = mActionManager.handleLongClickAction(actionInfo.getToken(), v); 
            		if (ret) {
            			return true;
            		} else {
            			if (!info.removable) {
                            return false;
                        } else {
                        	CellLayout.CellInfo cellInfo = null;
                        	// Drag data lives in the parent CellLayout's tag, so a child view is
                        	// swapped for its parent first.
                        	if (!(v instanceof CellLayout)) {
                                v = (View) v.getParent();
                            }
                        	cellInfo = (CellLayout.CellInfo) v.getTag();
                            if (cellInfo.cell == null) {
                                if (cellInfo.valid) {
                                    mWorkspace.setAllowLongPress(false);
                                }
                            } else {
                                mWorkspace.startDrag(cellInfo);
                            }
                        }
            		}
        		}
        	} else {
        		if (!info.removable) {
        			return false;
        		} else {
        			CellLayout.CellInfo cellInfo = null;
                	if (!(v instanceof CellLayout)) {
                        v = (View) v.getParent();
                    }
                	cellInfo = (CellLayout.CellInfo) v.getTag();
                    if (cellInfo.cell == null) {
                        if (cellInfo.valid) {
                            mWorkspace.setAllowLongPress(false);
                        }
                    } else {
                        mWorkspace.startDrag(cellInfo);
                    }
        			
        		}
        	}
		} else {
			CellLayout.CellInfo cellInfo = null;
			if (!(v instanceof CellLayout)) {
	            v = (View) v.getParent();
	        }
	    	cellInfo = (CellLayout.CellInfo) v.getTag();
	    	if (cellInfo.cell == null) {
	            if (cellInfo.valid) {
	                mWorkspace.setAllowLongPress(false);
	            }
	        } else if (cellInfo.cell.getTag() != null) {
	            mWorkspace.startDrag(cellInfo);
	        }
		} 
		return true;
	}
	
	/**
	 * Always saves screen and flags; the pending cell only while it is valid and a picker result
	 * is awaited, so restoreState can rebuild it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		final int screen = mWorkspace.getCurrentScreen();
		outState.putInt(RUNTIME_STATE_CURRENT_SCREEN, screen);
		outState.putBoolean(STATE_DISCLAIMER_SHOWN, mDisclaimerShown);
		
		outState.putBoolean(STATE_FIRST_CREATED, firstCreated);
		outState.putBoolean(STATE_USER_CANCEL_SCREENOFF,
				isUserCancelScreenOff());

        if (mPendingCellInfo != null && mPendingCellInfo.valid && mWaitingForResult) {

			final CellLayout.CellInfo addItemCellInfo = mPendingCellInfo;
			final CellLayout layout = (CellLayout) mWorkspace
					.getChildAt(addItemCellInfo.screen);

			outState.putInt(RUNTIME_STATE_PENDING_ADD_SCREEN,
					addItemCellInfo.screen);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_CELL_X,
					addItemCellInfo.getCellX());
			outState.putInt(RUNTIME_STATE_PENDING_ADD_CELL_Y,
					addItemCellInfo.getCellY());
			outState.putInt(RUNTIME_STATE_PENDING_ADD_SPAN_X,
					addItemCellInfo.spanX);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_SPAN_Y,
					addItemCellInfo.spanY);
			outState.putInt(RUNTIME_STATE_PENDING_ADD_COUNT_X,
					layout.getCountX());
			outState.putInt(RUNTIME_STATE_PENDING_ADD_COUNT_Y,
					layout.getCountY());

		}
	}
	/**
	 * Component name for the install-shortcut dialog, set just before that dialog is shown.
	 */
	public transient String needInstallCompName = null;
	
}
