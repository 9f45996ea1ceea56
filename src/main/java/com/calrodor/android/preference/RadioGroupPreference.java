/*
 * A preference that stores a speed unit string, "km/h" or "mi/h", and shows it as a radio group
 * inside the preference row. The initial value comes from the persisted string or from the XML
 * default, which is then persisted. onBindView moves the radio group from the widget layout into
 * its container, registers this object as the group's listener and checks the button that matches
 * speedUnit. Each change of the checked button maps its id back to a unit string and persists it.
 * The radioGroup field is set during binding and lets setEnabled and dependency changes reach the
 * group.
 */
package com.calrodor.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calrodor.android.apps.xcdvr1.R;

public class RadioGroupPreference extends Preference  implements RadioGroup.OnCheckedChangeListener {
	
    public final String logTag = this.getClass().getName();
    
    /** value representing selected speed units */
    public String speedUnit;
    /** radio group control */
    public RadioGroup radioGroup;

	public RadioGroupPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Uses the widget layout that holds radioGroup1, radio0, radio1 and the container that
		// onBindView looks up.
		setWidgetLayoutResource(R.layout.radiogroup_preference);
		
	
	}
	public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.radiogroup_preference);
    }
	
	@Override
	public final View onCreateView(ViewGroup parent) {
		LinearLayout layout = (LinearLayout)super.onCreateView(parent);
		// The row is laid out horizontally so the title and the radio group widget sit side by
		// side.
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}
	
	@Override 
	public final void onDependencyChanged(Preference dependency, boolean disableDependent) {
	    super.onDependencyChanged(dependency, disableDependent);
	    // radioGroup stays null until the first onBindView, so a dependency change before binding
	    // only affects the preference itself.
	    if (radioGroup != null) {
	        radioGroup.setEnabled(!disableDependent);
	    }
	}

	@Override
	public final void onBindView(View view) {
	    final String logTag = this.logTag;
        super.onBindView(view);
        
        // The group is kept in a field so setEnabled and onDependencyChanged can reach it after
        // binding.
        RadioGroup rg = (RadioGroup)view.findViewById(R.id.radioGroup1);
        radioGroup = rg;
        rg.setOnCheckedChangeListener(this);
        try {
            ViewParent parent = rg.getParent();
            ViewGroup v = (ViewGroup)view.findViewById(R.id.radioGroupPrefContainer);
            // The group is moved into the container only when it is not already there; it is
            // removed from its old parent first because a view that has a parent cannot be added
            // to another.
            if (parent != v) {
                if (parent != null) {
                    ((ViewGroup)parent).removeView(rg);
                }
                v.removeAllViews();
                v.addView(rg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            
        } catch (Exception e) {
            Log.e(logTag, "Error binding view: "+e.toString());
        }
        
        if (!view.isEnabled()) {
            rg.setEnabled(false);
        }
        try {
            // If speedUnit is still null, the exception is caught and logged and no button is
            // checked here; any value other than "km/h" checks radio1.
            final boolean kmh = speedUnit.equals("km/h");
            if (kmh)
                ((RadioButton)view.findViewById(R.id.radio0)).setChecked(kmh);
            else
                ((RadioButton)view.findViewById(R.id.radio1)).setChecked(!kmh);
        } catch (Exception e) {
            Log.e(logTag, "Error updating radio group preference", e);
        }

    }
	
	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		
        if (restorePersistedValue) {
            // speedUnit is passed as the fallback, so when nothing is persisted it keeps its
            // current value, which is null on a fresh instance.
            speedUnit = getPersistedString(speedUnit);
        } else {
            String selected = null;
            try {
                // A non-String default makes the cast fail, and the empty string is stored
                // instead; a null default passes the cast and is persisted as null.
                selected = (String)defaultValue; 
            } catch (Exception e) {
                String msg = "Invalid default value: " + defaultValue.toString();
                Log.e(logTag, msg);
                selected = "";
            }
            this.persistString(selected);
            speedUnit = selected;
        }
	}
	
	

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // radio0 maps to "km/h" and radio1 to "mi/h"; any other id, including -1 when the group is
        // cleared, falls back to "km/h".
        if (checkedId == R.id.radio0) {
		    speedUnit = "km/h";
		} else if (checkedId == R.id.radio1){
		    speedUnit = "mi/h";
		} else {
		    speedUnit = "km/h";
		}
        persistString(speedUnit);
        String message =  "value: "+speedUnit;
        Log.d(logTag, message);
    }

	@Override
	public final void setEnabled(boolean enabled) {	
		super.setEnabled(enabled);
		if (radioGroup != null) {
		    radioGroup.setEnabled(enabled);
		}
		
	}
}
