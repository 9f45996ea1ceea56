/*
 * Adapter that shows the fragment's current files list. It reads the list through the fragment on
 * each call, so it follows whatever setupList last stored. Each row is inflated once, keeps its
 * child views in a FileItemHolder tag, and is filled with a type icon, the file name and a
 * formatted timestamp.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calrodor.android.apps.xcdvr1.R;

import app.dvr.RecordedFile;
import audio.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileListAdapter extends BaseAdapter
{
    public final FileListFragment fragment;

    public FileListAdapter(final FileListFragment fragment)
    {
        super();
        this.fragment = fragment;
    }


    @Override
        public int getCount()
        {
            return fragment.files.size();
        }


    @Override
        public Object getItem(final int position)
        {
            return (RecordedFile) fragment.files.get(position);
        }

    @Override
        public long getItemId(final int position)
        {
            return position;
        }

    @Override
        public int getItemViewType(final int position)
        {
            return ((RecordedFile) fragment.files.get(position)).type;
        }

    @Override
        public View getView(final int p, View convertView, final ViewGroup lp)
        {
            final FileListFragment parent = fragment;
            // Recycled rows are reused as they are. A new row's holder attaches itself as the
            // view's tag in its constructor, and the getTag call below relies on that.
            if (convertView == null)
            {
                convertView = View.inflate(parent.getActivity(), R
                    .layout
                    .item_list_file_rtl2,
                    null);
                new FileItemHolder(convertView);
            }
            final FileItemHolder h = (FileItemHolder)
                convertView.getTag();
            final RecordedFile recordedFile = (RecordedFile)
                parent.files.get(p);
            final int type = recordedFile.type;

            // Types 0, 1 and 2 each get their own icon; any other type sets no icon.
            if (type == 0)
            {
                h.iconView.setImageResource(R.drawable.ic_movie_white_48dp);
            }
            else if (type == 1)
            {
                h.iconView.setImageResource(R.drawable.ic_image_white_48dp);
            }
            else if (type == 2)
            {
                h.iconView.setImageResource(R.drawable.ic_movie_lock_white_48dp);
            }
            h.nameView.setText(recordedFile.fileName);

            try
            {
                // timestamp is treated as milliseconds since the epoch and shown in the device's
                // default time zone, so 0 becomes 1970-01-01 00:00:00 under UTC. Any formatting
                // error leaves the time text unchanged.
                final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timeString = formatter.format(new Date(recordedFile.timestamp));
                h.timeView.setText(timeString);
            }
            catch (Exception ignored)
            {

            }

            // Clears the thumbnail so a recycled row does not keep the previous file's image.
            h.thumbView.setImageDrawable(null);
            AppUtils.getChannel((BaseActivity) parent.getActivity()).equals("vendor6");
            return convertView;
        }
}
