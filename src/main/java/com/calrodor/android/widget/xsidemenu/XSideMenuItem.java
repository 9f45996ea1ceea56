/*
 * A clickable, focusable vertical menu item made of an icon above a text label, both created in
 * code. It carries an integer item id and a state field that starts at 0 and is read through
 * getState.
 */
package com.calrodor.android.widget.xsidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XSideMenuItem extends LinearLayout {

	public final ImageView icon;
	public final TextView label;
	public int state;
	public int itemId;
	
	public XSideMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		state = 0;
		
		setGravity(Gravity.CENTER);
		// The item's own XML attributes are passed to the icon and the label as well, so
		// attributes declared on the item also reach both child views.
		final ImageView iconView = new ImageView(context, attrs);
		iconView.setPadding(0, 0, 0, 0);
	
		final TextView labelView = new TextView(context, attrs);
		labelView.setGravity(Gravity.CENTER_HORIZONTAL);
		// Five pixels of top padding keep the label apart from the icon.
		labelView.setPadding(0,5,0,0);
		
		setClickable(true);
		setFocusable(true);
		
		setOrientation(VERTICAL);
		
		addView(iconView);
		addView(labelView);
		
		this.icon = iconView;
		this.label = labelView;
		
	}

	public int getItemId() {
		return itemId;
	}

	public int getState() {
		return state;
	}

	public void setIconRes(int resId) {
		icon.setImageResource(resId);
	}
	
	public void setItemId(int id) {
		this.itemId = id;
	}
	
	public void setTextVisible(boolean isVisible){
		// GONE, unlike INVISIBLE, releases the label's space, so the item shrinks to the icon
		// alone.
		label.setVisibility(isVisible ? VISIBLE : GONE);
		label.invalidate();
	}
}
