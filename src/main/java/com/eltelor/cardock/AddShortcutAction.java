/*
 * Supplies the launcher's add-shortcut action. createView inflates the theme button, gives it the
 * add-shortcut icon and label, tags it with its ActionInfo, and sends its clicks and long clicks
 * to CarHome. A click arrives at onAction, which enables long press on the workspace and then
 * hands the view to CarHome as a long click.
 */
package com.eltelor.cardock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eltelor.cardock.launcher.ActionManager;

public class AddShortcutAction implements ActionManager.Action {

	public static final String ACTION_TOKEN = "addshortcut";

	private CarHome mCarHome;

	private LayoutInflater mInflater;

	@Override
	public boolean available(){
		return true;
	}

	public AddShortcutAction(CarHome carHome) {
		// The inflater is fetched once from the CarHome base context and reused by every
		// createView call.
		this.mCarHome = carHome;
		this.mInflater = (LayoutInflater) mCarHome.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View createView(ViewGroup parent, ActionInfo info) {
		Button addshortcut = (Button) mInflater.inflate(
				CarHome.getThemeButton(), parent, false);
		addshortcut.setCompoundDrawablesWithIntrinsicBounds(null, mCarHome
				.getResources().getDrawable(R.drawable.ic_add_shortcut), null,
				null);
		addshortcut.setText(mCarHome.getResources().getString(
				R.string.label_add_shortcut));
		addshortcut.setTag(info);
		addshortcut.setClickable(true);
		addshortcut.setOnClickListener(mCarHome);
		addshortcut.setOnLongClickListener(mCarHome);
		mCarHome.tintButton(addshortcut);
		return addshortcut;
	}

	@Override
	public void onAction(View shortcut) {
		// Long press is enabled on the workspace before the view is passed to CarHome's long-click
		// handler.
		mCarHome.getWorkspace().setAllowLongPress(true);
		mCarHome.onLongClick(shortcut);
	}

	@Override
	public boolean onLongClickAction(View v) {
		// Returning false reports the long click as not handled by this action.
		return false;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void unbind() {

	}

}
