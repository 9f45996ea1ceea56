/*
 * Click listener whose mode number picks the behaviour. Modes 0 and 1 return without acting; any
 * other mode reads the clicked view's id and the activity of the settings fragment held as its
 * target's delegate.
 */
package app.ui;

import android.view.View;

import app.input.GestureWrapper;
import com.calrodor.android.apps.xcdvr1.SettingsFragment2$GeneralPreferenceFragment;

public final class PreferenceClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public PreferenceClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
            case 1:
                break;
            default:
                // Any mode other than 0 or 1 needs target to be a GestureWrapper whose delegate is
                // a GeneralPreferenceFragment; anything else throws ClassCastException.
                GestureWrapper gestureWrapper = (GestureWrapper) this.target;
                view.getId();
                ((SettingsFragment2$GeneralPreferenceFragment) gestureWrapper.delegate).getActivity();
                break;
        }
    }
}
