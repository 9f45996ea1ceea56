/*
 * Long-click listener that returns false, so the long click is reported as not consumed.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class NoOpItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener
{
    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
    {
        return false;
    }
}
