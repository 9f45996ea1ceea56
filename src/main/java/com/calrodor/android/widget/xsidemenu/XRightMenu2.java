/*
 * A vertical side menu built from menu_right2 that sends icon clicks to a listener, which onClick
 * casts to LiveFragment. setListener stores the listener and makes this view the click handler for
 * the eDog, ADAS, camera, switch, full-screen and settings icons, and for the connect and AR icons
 * when they are not GONE. onClick refreshes the fragment's overlay and then acts on the clicked
 * view's id. Settings and camera show fragments from the activity's fragment map, full screen
 * requests overlay permission, and eDog and ADAS call the fragment's toggles. The switch icon
 * flips the active camera through the DVR service and updates the selected camera and the client's
 * channel index.
 */
package com.calrodor.android.widget.xsidemenu;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.xcdvr1.XUFSCamera;

import app.ui.BaseActivity;
import app.ui.LiveFragment;

import java.util.HashMap;

import ui.sidemenu.MenuEventListener;

import app.dvr.CameraServiceClient;
import app.dvr.DvrService;

public class XRightMenu2 extends LinearLayout implements View.OnClickListener {

    public final View menuView;
    public final ImageView adasIcon;
    public final ImageView edogIcon;
    public final ImageView switchIcon;
    /**
     * Set by setListener; onClick ignores clicks while this is null, and otherwise casts it to
     * LiveFragment, so a listener of any other type makes a click throw ClassCastException.
     */
    public MenuEventListener listener;
	
	public XRightMenu2(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		
		setOrientation(VERTICAL);
		
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View inflatedView = factory.inflate(R.layout.menu_right2, null);
		
		View menuView = inflatedView;
        
		// Children are cleared first so the inflated menu ends up as the only child.
		removeAllViews();
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		
		this.addView(menuView, params);
		this.menuView = menuView;
		
		adasIcon = (ImageView)menuView.findViewById(R.id.menu_icon_adas);
		edogIcon = (ImageView)menuView.findViewById(R.id.menu_icon_edog);
		switchIcon =  (ImageView)menuView.findViewById(R.id.menu_icon_switch);
		
		/* Connect icon */
		ImageView connectIcon = (ImageView)menuView.findViewById(R.id.menu_icon_connect);
		
		/* AR icon */
		ImageView arIcon = (ImageView)menuView.findViewById(R.id.menu_icon_ar);
		
	    
	}


    
	/**
	 * Set click listener for items
	 * @param listener
	 */
	public void setListener(final MenuEventListener listener) {
	    // The listener is stored before the icons are wired so onClick can reach it. The connect
	    // and AR icons get a handler only if they are visible at this moment; making them visible
	    // later does not attach one.
	    this.listener = listener;
		View mView = this.menuView;
		
		
		View menuItem = null;
		menuItem = mView.findViewById(R.id.menu_icon_edog);
		if (menuItem != null) {
			menuItem.setOnClickListener(this);
		}
		  
		menuItem = mView.findViewById(R.id.menu_icon_adas);
		if (menuItem != null) {
			menuItem.setOnClickListener(this);
		}
		menuItem = mView.findViewById(R.id.menu_icon_camera);
        if (menuItem != null) {
            menuItem.setOnClickListener(this);
        }
        
		
		menuItem = mView.findViewById(R.id.menu_icon_switch);
		if (menuItem != null) {
	      menuItem.setOnClickListener(this);
		}
		
		// The full-screen and settings icons are not null-checked, so the layout must contain
		// them.
		menuItem = mView.findViewById(R.id.menu_icon_fs);
		menuItem.setOnClickListener(this);
		
		menuItem = mView.findViewById(R.id.menu_icon_settings);
		menuItem.setOnClickListener(this);
		
		menuItem = mView.findViewById(R.id.menu_icon_connect);
		if (menuItem != null && menuItem.getVisibility()!=View.GONE) 
        { 
             menuItem.setOnClickListener(this);
        }
		
		menuItem = mView.findViewById(R.id.menu_icon_ar);
		if (menuItem != null && menuItem.getVisibility()!=View.GONE) {
	          menuItem.setOnClickListener(this);
		}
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
        
        ImageView imageView = edogIcon;
        if (imageView != null)
            imageView.setImageResource(id); 
    }



	@Override
	public final void onClick(View v) {
	     // Used only by the camera switch branch.
	     int switchMode = 0;
	     MenuEventListener listener = this.listener;
	     if (listener != null) {
	         LiveFragment liveFragment = (LiveFragment)listener;
	         // The overlay is refreshed on every click, before the id is checked.
	         liveFragment.overlay.refresh();
	         
	         if (R.id.menu_icon_settings == v.getId()) {
	             BaseActivity base = (BaseActivity)liveFragment.getActivity();

	             HashMap fragments = base.fragments;
	             // The settings screen is shown only if the activity registered a fragment under
	             // "Settings"; otherwise the click has no further effect.
	             if (fragments.containsKey("Settings")) {
	                 base.showFragment((Fragment)fragments.get("Settings"), false);
	             }
	         } else 
	         if (R.id.menu_icon_fs == v.getId()) {
	             liveFragment.requestOverlayPermission();
	         } else
	         if (R.id.menu_icon_edog == v.getId()) {
	             liveFragment.onEdogToggled();

	             return;
	         } else
	         if (R.id.menu_icon_adas == v.getId()) {
	             liveFragment.onAdasToggled();
	             return;
	         } else
	         if (R.id.menu_icon_camera == v.getId()) {
	             BaseActivity base = (BaseActivity)liveFragment.getActivity();
	             // The "Files" entry is passed straight from the map with no containsKey check, so
	             // it is null when the key is absent.
	             base.showFragment((Fragment)base.fragments.get("Files"), false);
	             return;
	         }
	         else
	         if (R.id.menu_icon_switch == v.getId()) {
	             CameraServiceClient client =  liveFragment.controller.serviceClient;
	             DvrService serv =  client.cameraService;
	             if (serv != null) {
	                 // The camera is switched only when the service is bound and the shared state
	                 // reports more than one channel; with a single channel the camera stays
	                 // unchanged.
	                 int count = DvrService.sharedState.channelCount;
	                 if (count > 1) {
	                     XUFSCamera xcam = serv.camera;
	                     if (xcam != null) {
	                         // toggle the active camera between 0 and 1
	                         // cameraIndex 0 becomes 1 and any other value becomes 0, e.g. 1 gives
	                         // 0 and 2 gives 0. The command is sent before the field is updated.
	                         switchMode = xcam.cameraIndex == 0 ? 1 : 0;
	                         XUFSCamera.sendCommand2(34, switchMode, 0, null);
	                         
	                         xcam.cameraIndex = switchMode;
	                         // The new index is stored in DvrService's static selectedCamera as
	                         // well as on the camera object.
	                         DvrService.selectedCamera = serv.camera.cameraIndex;
	                     }
	                 }
	             }
                 // channelIndex is set from the selected camera even when no switch happened, e.g.
                 // with count 1 it keeps the previous one.
                 client.channelIndex = DvrService.selectedCamera;
	             
	         } else 
	         if (R.id.menu_icon_fs == v.getId()) {
	              liveFragment.requestOverlayPermission();
	         }
	         else       
	         if (R.id.menu_icon_ar  == v.getId()) {
	         } else {
	             int id = v.getId();
	         }
	     }
	}
}
