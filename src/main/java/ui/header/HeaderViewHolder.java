/*
 * Holds one header row's icon, title and summary views, kept as the row's tag.
 */
package ui.header;

import android.widget.ImageView;
import android.widget.TextView;

public final class HeaderViewHolder {
	public ImageView iconView;
	public TextView titleView;
	public TextView summaryView;
}
