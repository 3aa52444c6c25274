/*
 * Keeps a registry of button actions keyed by token string, plus the views created for those
 * tokens. setupActions fills the registry. createView then builds each button through its action
 * or as a default themed Button whose click listeners are CarHome. handleAction and
 * handleLongClickAction route events back to the action for a key. The unbind and unregister
 * methods detach listeners and call each action's unbind before dropping entries.
 */
package com.eltelor.cardock.launcher;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.AddShortcutAction;
import com.eltelor.cardock.CarHome;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActionManager {
	/**
	 * The contract every button action implements. available decides whether registerAction keeps
	 * the action, and createView may return null to fall back to the default button.
	 */
	public interface Action {
		boolean onLongClickAction(View v);

		View createView(ViewGroup container, ActionInfo info);

		void onAction(View v);

		void onResume();

		void unbind();
		
		boolean available();
	}

	private final static String TAG = "ActionManager";
	private LayoutInflater mInflater;
	private CarHome mCarHome;
	/**
	 * Maps each token to its action; only actions whose available returned true are stored.
	 */
	private HashMap<String, Action> actionMap = new HashMap<String, Action>();
	/**
	 * Maps each token to the view built for it, so its listeners can be cleared on unbind.
	 */
	private HashMap<String, View> actionViews = new HashMap<String, View>();

	public ActionManager(CarHome carhome) {
		mCarHome = carhome;
		mInflater = (LayoutInflater) mCarHome
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 设置所有的操作
	 */
	public void setupActions() {
		// 设置退出操作
		registerAction(ExitAction.ACTION_TOKEN, new ExitAction(mCarHome));
		// 设置导航操作
		registerAction("navigate", new NavigateAction(mCarHome));
		// 设置夜间模式操作
		registerAction("nightmode", new NightModeAction(mCarHome));
		// 设置尽情骑行操作“free drive”
		registerAction("addshortcut",new AddShortcutAction(mCarHome));
		// FreeDriveAction reports itself unavailable, so this registration stores nothing.
		registerAction(FreeDriveAction.ACTION_TOKEN, new FreeDriveAction(mCarHome));
		// 设置“music“操作
		registerAction("music", new MusicAction(mCarHome));
		// 设置地图操作
		registerAction("map", new MapAction(mCarHome));
		// 设置“place”操作
		registerAction("place", new PlaceAction(mCarHome));
		// 设置视频记录操作
		registerAction("videorecord", new RecordAction(mCarHome));
		// 设置reserved操作
		registerAction("reserved", new ReservedAction(mCarHome));
		// 设置lecar friends操作
		registerAction(EltelorFriendsAction.ACTION_TOKEN, new EltelorFriendsAction(mCarHome));
	}

	/**
	 * 清除某个Action的绑定
	 * 
	 * @param token
	 *            该操作处理器的key
	 */
	private void handleUnbind(String token) {
		// Calls unbind on the action, clears both listeners on its view, then drops the view
		// entry; the action itself stays in actionMap. A token with no view is only logged.
		Action actionHandler = actionMap.get(token);
		if (actionHandler != null) {
			actionHandler.unbind();
		}
		try {
			if (actionViews.get(token) != null) {
				actionViews.get(token).setOnClickListener(null);
				actionViews.get(token).setOnLongClickListener(null);
			} else {
				Log.i(TAG,"handleUnbind error action:"+token);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		actionViews.remove(token);
	}

	/**
	 * 创建一个默认的按钮
	 * 
	 * @return
	 */
	protected View createDefaultView(ViewGroup parent, ActionInfo actionInfo) {
		// Inflates the theme's button layout without attaching it to the parent. The tag carries
		// the ActionInfo, and a null token leaves the button untracked for unbinding.
		Button button = (Button) mInflater.inflate(CarHome.getThemeButton(),
				parent, false);
		button.setCompoundDrawablesWithIntrinsicBounds(null,
				actionInfo.getDrawable(), null, null);
		button.setText(actionInfo.title);
		button.setTag(actionInfo);
		button.setClickable(true);
		button.setOnClickListener(mCarHome);
		button.setOnLongClickListener(mCarHome);
		mCarHome.tintButton(button);
		if (actionInfo.getToken() != null) {
			actionViews.put(actionInfo.getToken(), button);
		}
		return button;
	}

	/**
	 * 创建View	
	 * @param parent 父视图
	 * @param actionInfo 	操作的信息
	 * @return 返回新创建的View
	 */
	public View createView(ViewGroup parent, ActionInfo actionInfo) {
		// A token with no registered action, including a null token, gets no view at all.
		// Otherwise the action's own view is used if it makes one, else the default button; both
		// paths record the view under the token.
		String key = actionInfo.getToken();
		if (actionMap.get(key) == null)
			return null;
		View v;
		if (key != null && key.length() > 0 && actionMap.get(key) != null) {
			v = actionMap.get(key).createView(parent, actionInfo);
			if (v != null) {
				actionViews.put(key, v);
				return v;
			}
		}
		v = createDefaultView(parent, actionInfo);
		return v;
	}

	/**
	 * 通过key取得操作的视图
	 * 
	 * @param key
	 *            操作的key
	 * @return 返回对应的视图
	 */
	public View getView(String key) {
		return actionViews.get(key);
	}

	protected List<View> getViews(String key) {
		return null;
	}

	/**
	 * Always returns true, even when no action is registered for the key.
	 */
	public boolean handleAction(String key, View v) {
		Action actionHandler = actionMap.get(key);
		if (actionHandler != null) {
			actionHandler.onAction(v);
		}
		return true;
	}

	/**
	 * Returns the action's own result, or true when the key has no action.
	 */
	public boolean handleLongClickAction(String key, View v) {
		Action actionHandler = actionMap.get(key);
		if (actionHandler != null) {
			return actionHandler.onLongClickAction(v);
		}
		return true;
	}

	public void handleResume() {
		// Resumes every registered action in HashMap order, which is unspecified.
		for (Action action : actionMap.values()) {
			action.onResume();
		}
	}

	/**
	 * 返回相应的操作
	 */
	public Action getAction(String key) {
		return actionMap.get(key);
	}

	protected boolean handleResume(String key) {
		Action actionHandler = actionMap.get(key);
		if (actionHandler != null) {
			actionHandler.onResume();
		}
		return true;
	}

	/**
	 * 卸载所有的Action绑定事件
	 */
	protected void handleUnbind() {
		// The per-token handleUnbind does not change actionMap's keys, so iterating the key set
		// while calling it is allowed.
		try {
			Iterator<String> it = actionMap.keySet().iterator();
			while (it.hasNext()) {
				handleUnbind(it.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册一个Action
	 * @param actionName
	 * @param actionHandler
	 */
	public void registerAction(String actionName, Action actionHandler) {
		// A duplicate name replaces the earlier action. An unavailable action is dropped, and any
		// earlier action under that name stays.
		if (actionHandler.available())
			actionMap.put(actionName, actionHandler);
	}

	/**
	 * 注销一个Action
	 * @param actionName
	 */
	public void unregisterAction(String actionName) {
		// Unbinds first, so listeners are cleared while the view entry still exists.
		handleUnbind(actionName);
		actionMap.remove(actionName);
		actionViews.remove(actionName);
	}
	
	/**
	 * 注销所有的Action
	 */
	public void unregisterAllActions(){
		// Detaches every action and view before both maps are emptied.
		handleUnbind();
		actionMap.clear();
		actionViews.clear();
	}
}
