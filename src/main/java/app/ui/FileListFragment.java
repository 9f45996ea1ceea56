/*
 * Lists recorded videos or pictures for one of two cameras, with fileType and cameraIndex choosing
 * the list. loadFiles reuses a recent cached list by passing it to a DialogUpdateTask on the UI
 * thread. Otherwise it shows a loading dialog and sends list command 0x05 to the camera. setupList
 * installs a list for both the adapter and the click listener. keepState is set when an item opens
 * the player, and it makes onPause save the scroll position and keep the caches, instead of
 * clearing them and sending command 0x01. onResume registers this fragment as the client's
 * listener and reloads.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.xcdvr1.XUFSCamera;

import app.dvr.CameraServiceClient;
import app.dvr.DvrService;
import app.dvr.FileListCallback;
import audio.AppUtils;

import java.util.List;

import xandroid.swipemenulistview.widget.SwipeMenuListView;

public final class FileListFragment extends BaseFragment implements View.OnClickListener
    , FileListCallback
{
    /**
     * Set by the item click listener before the player opens; onPause reads it and resets it.
     */
    public boolean keepState;
    public int fileType;
    public int cameraIndex;

    /**
     * Scroll state saved in onPause while keepState is set, and restored in setupList.
     */
    public Parcelable listState;

    public FileListFragment()
    {
        super();

        this.keepState = false;
        this.fileType = 0;
        this.cameraIndex = 0;
    }

    public SwipeMenuListView listView;
    public FileListAdapter adapter;

    public ProgressDialog loadingDialog;
    public RadioButton videoButton, imageButton;
    public ImageButton switchButton;
    public TextView selectText;
    /**
     * Raw list of RecordedFile items read by the adapter; setupList also publishes it as
     * CacheStore.entries.
     */
    public List files;

    /**
     * Converts 90 dp to pixels, for example 180 px at a density of 2.0; the int cast truncates any
     * fraction.
     */
    public int getRowHeight()
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                90, getResources().getDisplayMetrics());
    }

    public void loadFiles()
    {
        final int fileType = this.fileType;
        final int cameraIndex = this.cameraIndex;

        List cache;
        {
            Log.d("FileContent", "cache filetype: " + fileType);
            // Only camera indexes 0 and 1 have cache slots. Any other index, a missing or empty
            // slot, or an entry older than 1800000 ms leaves cache null and forces a fresh
            // request.
            if (cameraIndex <= 1 && cameraIndex >= 0)
            {
                final long now = System.currentTimeMillis();
                // fileType 0 uses cacheA; every other type uses cacheB.
                final CacheSlot[] slots = (fileType == 0)? CacheStore.cacheA : CacheStore.cacheB;
                final CacheSlot slot = slots[cameraIndex];
                if (slot != null)
                {
                    final List items = slot.items;
                    if (items != null && items.size() > 0)
                    {
                        // cached lists are reused for 30 minutes
                        if ((now - slot.timestamp) <= 1800000L)
                        {
                            cache = slot.items;
                        }
                        else
                            cache = null;
                    }
                    else
                        cache = null;
                }
                else
                    cache = null;
            }
            else
                cache = null;
        }

        if (cache != null && cache.size() > 0)
        {
            // A usable cached list skips both the loading dialog and the camera request.
            getActivity().runOnUiThread(new DialogUpdateTask(this, cache, 1));
        }
        else
        {
            final Activity activity = getActivity();
            final ProgressDialog dialog = new ProgressDialog(activity);
            final Window window = dialog.getWindow();
            // shown unfocusable so the activity's system UI flags can be copied onto it
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            window.getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
            loadingDialog = dialog;

            final CameraServiceClient client = this.controller.serviceClient;
            // channelIndex is set even when no camera is bound; in that case no command is sent
            // and only the dialog is shown.
            client.channelIndex = cameraIndex;
            if (client.cameraService != null && client.cameraService.camera != null)
            {
                final int command;
                // Uses the same flags as playFile: 0x8000 for images and 0x4000 for the
                // second camera. For example, camera 1 with images gives 0xc000.
                if (cameraIndex == 0)
                {
                    command = (fileType == 1) ? 0x8000 : 0;
                }
                else
                {
                    command = (fileType == 1) ? 0xc000 : 0x4000;
                }
                XUFSCamera.sendCommand2(0x05, command, 0, null);
            }
            // A cancelable dialog can be dismissed with Back.
            loadingDialog.setCancelable(true);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public void setupList(final List files)
    {
        // The adapter (through files) and ListItemClickListener (through CacheStore.entries) index
        // this same list, so click positions match the rows.
        CacheStore.entries = files;
        this.files = files;

        final FileListAdapter adapter = new FileListAdapter(this);
        this.adapter = adapter;
        listView.setAdapter(adapter);

        // Restores the position saved when the player was opened.
        final Parcelable listState = this.listState;
        if (listState != null)
        {
            listView.onRestoreInstanceState(listState);
        }

        // step 1. create a MenuCreator
        final ControlRelay creator = new ControlRelay(this);
        // set creator
        listView.setMenuCreator(creator);

        // step 2. listener item click event
        listView.setOnMenuItemClickListener(new ControlRelay(this));

        // set SwipeListener
        listView.setOnSwipeListener(new ControlRelay(this));

        listView.setOnMenuStateChangeListener(new ControlRelay(this));

        // Type 0 selects the file-list branch of ListItemClickListener.
        listView.setOnItemClickListener(new ListItemClickListener(this, 0));
        listView.setOnItemLongClickListener(new NoOpItemLongClickListener());
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
            {
                case R.id.fab_switch:
                    // Toggles between camera 0 and camera 1 and reloads, which may reuse the new
                    // camera's cache.
                    if (cameraIndex == 0)
                    {
                        cameraIndex = 1;
                        selectText.setText(R.string.back_camera_text);
                    }
                    else
                    {
                        cameraIndex = 0;
                        selectText.setText(R.string.front_camera_text);
                    }
                    loadFiles();
                    break;
            }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_files, container, false);

        videoButton = (RadioButton) view.findViewById(R.id.btnVideo);
        imageButton = (RadioButton) view.findViewById(R.id.btnImage);
        listView = (SwipeMenuListView) view.findViewById(R.id.listView);

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioModeListener(this));

        final ImageButton switchButton = (ImageButton) view.findViewById(R.id.fab_switch);
        this.switchButton = switchButton;
        // Starts hidden; onResume shows it only when the shared state reports more than one
        // channel.
        switchButton.setVisibility(View.INVISIBLE);
        switchButton.setOnClickListener(this);

        selectText = (TextView) view.findViewById(R.id.selectText);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The fullscreen preference defaults to true, so in landscape the top is padded by the
        // action bar height unless that preference is off.
        if (prefs.getBoolean("prefs.fullscreen", true)
            && (getActivity().getResources().getConfiguration()
            .orientation == Configuration.ORIENTATION_LANDSCAPE))
        {
            final int height = AppUtils.getActionBarHeight(getActivity());
            view.setPadding(0, height, 0, 0);
        }

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        final Dialog dialog = this.loadingDialog;
        if (dialog != null)
        {
            dialog.dismiss();
        }

        // A normal leave clears all four cache slots (every combination of the two arguments) and
        // sends command 0x01 when a camera is bound. Leaving for the player keeps the caches and
        // saves the list position instead.
        if (!this.keepState)
        {
            CacheStore.clearCache(1, 0);
            CacheStore.clearCache(0, 0);
            CacheStore.clearCache(1, 1);
            CacheStore.clearCache(0, 1);
            if (controller.serviceClient.cameraService != null
                && controller.serviceClient.cameraService.camera != null)
            {
                XUFSCamera.sendCommand2(0x01, 0, 0, null);
            }
        }
        else
        {
            this.keepState = false;
            this.listState = listView.onSaveInstanceState();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers for the client's callbacks before loadFiles sends its request.
        controller.serviceClient.listener = this;
        if (cameraIndex == 0)
        {
            selectText.setText(R.string.front_camera_text);
        }
        else
        {
            selectText.setText(R.string.back_camera_text);
        }
        // The switch and its label are visible only with a bound service whose shared state
        // reports more than one channel.
        int visibility;
        if (controller.serviceClient.cameraService != null)
        {
            if (DvrService.sharedState.channelCount > 1)
            {
                visibility = View.VISIBLE;
            }
            else
            {
                visibility = View.INVISIBLE;
            }
        }
        else
        {
            visibility = View.INVISIBLE;
        }
        switchButton.setVisibility(visibility);
        selectText.setVisibility(visibility);

        loadFiles();
    }
}
