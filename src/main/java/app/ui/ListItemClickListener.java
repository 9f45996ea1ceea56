package app.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.preference.MultiPanePreferenceFragment;

import app.dvr.RecordedFile;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Handles list taps. Type 0 opens the tapped recording in the "Play" fragment. Any other type
 * opens a preference header.
 */
public final class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
    public final int type;
    public final Fragment fragment;

    public ListItemClickListener(final Fragment listener, final int type)
    {
        this.type = type;
        this.fragment = listener;
    }

        @Override
        public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long id)
        {
            switch (type)
                {
                    case 0:
                        {
                            // With type 0 the fragment must be a FileListFragment, otherwise the
                            // cast throws.
                            final FileListFragment parent = (FileListFragment)
                                fragment;
                            final List cache = CacheStore.entries;
                            if (cache != null)
                            {
                                RecordedFile recordedFile = (RecordedFile) cache.get(position);
                                final List entries = CacheStore.entries;
                                if (entries != null)
                                {
                                    recordedFile = (RecordedFile) entries.get(position);
                                    int channel;
                                    try
                                    {
                                        // The recording id must parse as a non-negative integer.
                                        // Anything else becomes -1 and the tap is ignored.
                                        channel = Integer.valueOf(recordedFile.id);
                                    }
                                    catch (Exception e)
                                    {
                                        channel = -1;
                                    }
                                    if (channel >= 0)
                                    {
                                        String title = parent.getString(R.string.app_name);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("live", false);
                                        bundle.putInt("type", recordedFile.type);
                                        bundle.putInt("id", channel);
                                        bundle.putInt("camera", parent.cameraIndex);
                                        bundle.putInt("pos", position);
                                        bundle.putString("title", recordedFile.fileName);
                                        // The whole cached list is passed along with the position,
                                        // and it must be Serializable.
                                        bundle.putSerializable("files", (Serializable) CacheStore.entries);
                                        // Tells the list's next onPause to keep its caches and
                                        // save the scroll position instead of clearing them.
                                        parent.keepState = true;

                                        final BaseActivity activity = (BaseActivity)
                                        parent.getActivity();
                                        final HashMap<String, Fragment> fmap = activity.fragments;
                                        // Nothing happens if no "Play" fragment was registered.
                                        if (fmap.containsKey("Play"))
                                        {
                                            final Fragment newFragment = fmap.get("Play");
                                            newFragment.setArguments(bundle);
                                            // Passing false puts the player on the back stack, so
                                            // Back returns to the list.
                                            activity.showFragment(newFragment, false);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        final MultiPanePreferenceFragment parent2 = (MultiPanePreferenceFragment)
                            fragment;
                        final ListView lv = (ListView) adapterView;
                        // Taps are ignored unless the preference fragment is resumed.
                        if (parent2.isResumed())
                        {
                            final Adapter adapter = parent2.headerAdapter;
                            if (adapter != null)
                            {
                                final Object item = adapter.getItem(position);
                                if (item instanceof PreferenceActivity.Header)
                                {
                                    final PreferenceActivity.Header header = (PreferenceActivity.Header) item;
                                    // A header with a fragment opens in the pane. Otherwise its
                                    // intent is started, if it has one.
                                    if (header.fragment != null)
                                    {
                                        parent2.showHeader(header);
                                    }
                                    else
                                    {
                                        final Intent intent = header.intent;
                                        if (intent != null)
                                        {
                                            parent2.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
        }
}
