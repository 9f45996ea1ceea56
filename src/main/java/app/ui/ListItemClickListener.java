/*
 * Click listener shared by two screens and chosen by type: type 0 opens the player for a recorded
 * file, and any other type opens a header in a multi-pane preference fragment. For a file, it
 * packs the clicked file and the whole list into a Bundle, marks the list fragment to keep its
 * state, and shows the registered "Play" fragment with a back-stack entry. For a header, it either
 * shows the header's fragment or starts its intent.
 */
package app.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.calrodor.android.preference.MultiPanePreferenceFragment;

import app.dvr.RecordedFile;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public final class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
    /**
     * 0 means the fragment is a FileListFragment, and any other value means a
     * MultiPanePreferenceFragment; the casts below throw if the fragment is of another kind.
     */
    public final int type;
    public final Fragment fragment;

    public ListItemClickListener(final Fragment fragment, final int type)
    {
        this.type = type;
        this.fragment = fragment;
    }

        @Override
        public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long id)
        {
            switch (type)
                {
                    case 0:
                        {
                            final FileListFragment parent = (FileListFragment)
                                fragment;
                            // position indexes CacheStore.entries, which setupList sets to the
                            // adapter's list; when no list has been set, the click is ignored.
                            final List entries = CacheStore.entries;
                            if (entries != null)
                            {
                                RecordedFile recordedFile = (RecordedFile) entries.get(position);
                                int fileId;
                                try
                                {
                                    // A missing entry becomes -1; it and a negative id are
                                    // ignored.
                                    fileId = recordedFile.id;
                                }
                                catch (Exception e)
                                {
                                    fileId = -1;
                                }
                                if (fileId >= 0)
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("live", false);
                                    bundle.putInt("type", recordedFile.type);
                                    bundle.putInt("id", fileId);
                                    bundle.putInt("camera", parent.cameraIndex);
                                    bundle.putInt("pos", position);
                                    bundle.putString("title", recordedFile.fileName);
                                    // The list is cast to Serializable, so it must be a
                                    // serializable List implementation or the cast throws
                                    // ClassCastException.
                                    bundle.putSerializable("files", (Serializable) entries);
                                    // Makes the list fragment's onPause keep the caches and save
                                    // the scroll position instead of clearing them.
                                    parent.keepState = true;

                                    final BaseActivity activity = (BaseActivity)
                                    parent.getActivity();
                                    final HashMap<String, Fragment> fragments = activity.fragments;
                                    // Nothing is shown unless the activity has registered a
                                    // fragment under "Play".
                                    if (fragments.containsKey("Play"))
                                    {
                                        final Fragment newFragment = fragments.get("Play");
                                        newFragment.setArguments(bundle);
                                        // false adds a back-stack entry, so Back returns to this
                                        // list.
                                        activity.showFragment(newFragment, false);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        final MultiPanePreferenceFragment preferenceFragment = (MultiPanePreferenceFragment)
                            fragment;
                        // Clicks are ignored unless the fragment is resumed and has a header
                        // adapter.
                        if (preferenceFragment.isResumed())
                        {
                            final Adapter adapter = preferenceFragment.headerAdapter;
                            if (adapter != null)
                            {
                                final Object item = adapter.getItem(position);
                                if (item instanceof PreferenceActivity.Header)
                                {
                                    final PreferenceActivity.Header header = (PreferenceActivity.Header) item;
                                    // A header with a fragment is shown in the pane; a header
                                    // without one falls back to its intent, and a header with
                                    // neither does nothing.
                                    if (header.fragment != null)
                                    {
                                        preferenceFragment.showHeader(header);
                                    }
                                    else
                                    {
                                        final Intent intent = header.intent;
                                        if (intent != null)
                                        {
                                            preferenceFragment.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
        }
}
