/*
 * Binds PreferenceActivity headers to rows inflated from a caller-chosen layout, which must hold
 * ImageView icon and TextViews title and summary. A new row stores a HeaderViewHolder as its tag,
 * so recycled rows skip the view lookups. Every bind sets the title, hides an empty summary, and
 * handles the icon according to showIcons.
 */
package ui.header;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr1.R;

import java.util.ArrayList;

/**
 * Adapter for existing header list
 */
public final class HeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {
    public final int layoutResId;
    public final LayoutInflater inflater;
    public final boolean showIcons;

    public HeaderAdapter(Activity context, ArrayList<PreferenceActivity.Header> objects, int layoutResId, boolean showIcons) {
        // Resource 0 works because getView is overridden and inflates layoutResId itself.
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.showIcons = showIcons;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        View header;

        if (convertView == null) {
            // Passing parent with attach false applies the parent's layout params without adding
            // the row, which the list view does itself.
            header = inflater.inflate(layoutResId, parent, false);

            holder = new HeaderViewHolder();
            holder.iconView = (ImageView) header.findViewById(R.id.icon);
            holder.titleView = (TextView) header.findViewById(R.id.title);
            holder.summaryView = (TextView) header.findViewById(R.id.summary);
            header.setTag(holder);
        } else {
            header = convertView;
            holder = (HeaderViewHolder) header.getTag();
        }

        // All view fields must be updated every time, because the view may be recycled
        PreferenceActivity.Header headerDetail = getItem(position);

        // Set the icon
        if (showIcons) {
            // iconRes 0 means the header has no icon, so the view is hidden instead of kept blank.
            if (headerDetail.iconRes == 0) {
                holder.iconView.setVisibility(View.GONE);
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(headerDetail.iconRes);
            }
        } else {
            // With icons off, visibility is never changed here and stays as the layout defines it.
            holder.iconView.setImageResource(headerDetail.iconRes);
        }

        // Set the title
        holder.titleView.setText(headerDetail.getTitle(getContext().getResources()));

        // Set the summary text
        CharSequence summary = headerDetail.getSummary(getContext().getResources());
        // TextUtils.isEmpty treats a null summary and an empty one the same.
        if (!TextUtils.isEmpty(summary)) {
            holder.summaryView.setVisibility(View.VISIBLE);
            holder.summaryView.setText(summary);
        } else {
            holder.summaryView.setVisibility(View.GONE);
        }

        return header;
    }
}
