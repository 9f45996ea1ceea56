package app.ui;

import com.calrodor.android.apps.xcdvr1.R;

/**
 * Shows or clears the card status text; posted as a Runnable so it runs where it is posted.
 */
public final class StatusTextUpdater implements Runnable {
    public final boolean empty;
    public final LiveFragment holder;
    public final boolean showOnMissing;

    public StatusTextUpdater(LiveFragment liveFragment, boolean z, boolean z2) {
        this.holder = liveFragment;
        this.empty = z;
        this.showOnMissing = z2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LiveFragment liveFragment;
        int i;
        // Empty clears the text and hides it (4, INVISIBLE) but keeps its space.
        if (this.empty) {
            this.holder.statusText.setText("");
            liveFragment = this.holder;
            i = 4;
        } else {
            this.holder.statusText.setText(R.string.status_no_card);
            // -65536 is opaque red (0xFFFF0000).
            this.holder.statusText.setTextColor(-65536);
            // Without showOnMissing the red text is set but visibility is left as it was.
            if (!this.showOnMissing) {
                return;
            }
            liveFragment = this.holder;
            i = 0;
        }
        liveFragment.statusText.setVisibility(i);
    }
}
