/*
 * Holds a file row's icon, thumbnail, name and time views, and stores itself as the row's tag so
 * FileListAdapter can get it back when the row is recycled.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr1.R;

public final class FileItemHolder
{
    public final ImageView iconView;
    public final ImageView thumbView;
    public final TextView nameView;
    public final TextView timeView;
    public FileItemHolder(final View v)
    {
        super();
        iconView = (ImageView) v.findViewById(R.id.iv_icon);
        thumbView = (ImageView) v.findViewById(R.id.iv_thumb);
        nameView = (TextView) v.findViewById(R.id.tv_name);
        timeView = (TextView) v.findViewById(R.id.tv_time);
        v.setTag(this);
    }
}
