/*
 * A vertical side menu that inflates the menu_right1 layout as its only child and keeps references
 * to the ADAS and eDog icons inside it. setListener registers this view, not the listener it is
 * given, as the click handler for the eDog, ADAS, full-screen and settings items, and onClick does
 * nothing with those clicks. setAdasIcon and setEDogIcon swap the icon drawables to show the on or
 * off state.
 */
package com.calrodor.android.widget.xsidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrodor.android.apps.xcdvr1.R;

import ui.sidemenu.MenuEventListener;

public class XRightMenu extends LinearLayout implements View.OnClickListener  {

    public final View menuView;
    public final ImageView adasIcon;
    public final ImageView edogIcon;
    
	public XRightMenu(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		
		setOrientation(VERTICAL);
		
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View menuView = factory.inflate(R.layout.menu_right1, null);
        
		// Children are cleared first so the inflated menu ends up as the only child.
		removeAllViews();
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		
		this.addView(menuView, params);
		this.menuView = menuView;
		
		adasIcon = (ImageView)menuView.findViewById(R.id.menu_icon_adas);
		edogIcon = (ImageView)menuView.findViewById(R.id.menu_icon_edog);
		
	}


	
	/**
	 * Set click listener for items
	 * @param listener
	 */
	public void setListener(final MenuEventListener listener) {
		View menu = this.menuView;
		
		// The eDog and ADAS items are optional in the layout and are checked for null; the
		// full-screen and settings items are expected to exist.
		View menuItem = menu.findViewById(R.id.menu_item_edog);
		if (menuItem != null) {
			menuItem.setOnClickListener(this);
		}
		
		menuItem = menu.findViewById(R.id.menu_item_adas);
		if (menuItem != null) {
			menuItem.setOnClickListener(this);
		}
		
		menuItem = menu.findViewById(R.id.menu_item_fs);
		
		menuItem.setOnClickListener(this);
		
		menuItem = menu.findViewById(R.id.menu_item_settings);
		menuItem.setOnClickListener(this);
	}
	
	

    /**
     * Sets state of ADAS icon - on/off
     * 
     * @param enabled
     */
    public void setAdasIcon(boolean enabled) {
        // true selects the "_off" drawable and false the plain one; a missing icon view is
        // skipped.
        int id = enabled ? R.drawable.ic_adas_off_white_72 : R.drawable.ic_adas_white_72;
        ImageView imageView = adasIcon;
        if (imageView != null)
            imageView.setImageResource(id);
    }

    
    /**
     * Sets state of eDog logo - on/off 
     * 
     * @param enabled
     */
    public void setEDogIcon(boolean enabled) {
        int id = enabled ? R.drawable.ic_edog_off_white_72 : R.drawable.ic_edog_white_72;
        View imageView = edogIcon;
        // The eDog drawable is set as the view's background, unlike the ADAS icon, which uses the
        // image resource.
        if (imageView != null)
            imageView.setBackgroundResource(id); 
    }



	@Override
	public final void onClick(View v) {
		// clicks are not handled by this menu
	}
}
