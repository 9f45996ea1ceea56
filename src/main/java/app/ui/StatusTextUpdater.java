/*
 * Runnable that updates a LiveFragment's status text for the card state. With a card the text is
 * emptied and hidden; without one it shows the red no-card message, made visible only when
 * showOnMissing is set.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;

import com.calrodor.android.apps.xcdvr1.R;

public final class StatusTextUpdater implements Runnable {
    public final boolean cardInserted;
    public final LiveFragment holder;
    public final boolean showOnMissing;

    public StatusTextUpdater(LiveFragment holder, boolean cardInserted, boolean showOnMissing) {
        this.holder = holder;
        this.cardInserted = cardInserted;
        this.showOnMissing = showOnMissing;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int visibility;
        // With a card the text is cleared and hidden (INVISIBLE) but keeps its space.
        if (this.cardInserted) {
            this.holder.statusText.setText("");
            visibility = View.INVISIBLE;
        } else {
            this.holder.statusText.setText(R.string.status_no_card);
            this.holder.statusText.setTextColor(Color.RED);
            // When showOnMissing is false the text and colour still change but visibility is left
            // as it was, so a hidden label stays hidden.
            if (!this.showOnMissing) {
                return;
            }
            visibility = View.VISIBLE;
        }
        this.holder.statusText.setVisibility(visibility);
    }
}
