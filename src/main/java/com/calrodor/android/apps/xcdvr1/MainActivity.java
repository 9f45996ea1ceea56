/*
 * Main screen that builds one CameraController and four fragments that share it, then shows the
 * live fragment first. onCreate registers the fragments by name in the base class's fragments map.
 * onStart starts the camera service and binds the controller's service client to it, and onStop
 * unregisters the client's callback and unbinds. onStop relies on onStart having set the client's
 * context. Back navigation behaves differently on one distribution channel.
 */
package com.calrodor.android.apps.xcdvr1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.xiot.devices.XUFSCameraService;

import app.dvr.CameraServiceClient;
import app.dvr.DvrService;

import app.ui.BaseActivity;
import app.ui.CameraController;
import app.ui.DriverAssistFragment;
import app.ui.FileListFragment;
import app.ui.SettingsFragment;
import app.ui.VideoPlayerFragment;

import audio.AppUtils;

public class MainActivity
        extends BaseActivity
{
    public CameraController controller;
    public DriverAssistFragment liveFragment;
    public VideoPlayerFragment playFragment;
    public FileListFragment filesFragment;
    public SettingsFragment settingsFragment;

    @Override
    public void onBackPressed(View v) {
        onBackPressed();
    }

    @Override
    public final void onBackPressed() {
        // On the "vendor8" channel, back never finishes the activity: it pops a fragment if any
        // are stacked and otherwise does nothing.
        if (AppUtils.getChannel(this).equals("vendor8")) {
            // do not close the app
            if (getFragmentManager().getBackStackEntryCount()>0) {
                getFragmentManager().popBackStack();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void toggleEDog(View v) {
        liveFragment.onEdogToggled();
    }

    public void toggleADAS(View v) {
        liveFragment.onAdasToggled();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppUtils.hideSystemUi(this);

        setContentView(R.layout.activity_main2);
        // Every fragment gets the same controller, so all screens act on one controller and its
        // service client.
        this.controller = new CameraController(this);
        DriverAssistFragment live = new DriverAssistFragment();
        live.controller = controller;
        this.liveFragment = live;
        VideoPlayerFragment play = new VideoPlayerFragment();
        play.mediaHost = controller;
        this.playFragment = play;
        FileListFragment files = new FileListFragment();
        files.controller = controller;
        this.filesFragment = files;
        SettingsFragment settings = new SettingsFragment();
        // controller is a static field on SettingsFragment, so it is shared by all instances.
        SettingsFragment.controller = controller;
        this.settingsFragment = settings;

        this.fragments.put("Play", playFragment);
        this.fragments.put("Files", filesFragment);
        this.fragments.put("Settings", settingsFragment);
        this.fragments.put("Live",liveFragment);

        showFragment(liveFragment, true);

        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onStart() {
        super.onStart();
        CameraServiceClient client = controller.serviceClient;
        Context context = controller.activity;
        // The context is stored before binding; onStop checks it to know that the client was bound
        // here.
        client.context = context;
        DvrService.startCameraService(context);
        // A false return from bindService means the service could not be bound, and that is
        // treated as fatal.
        if (!context.bindService(new Intent("com.acmedev.android.ACTION_XCDVR1_SERVICE", null, context, XUFSCameraService.class),
                client.connection, Context.BIND_IMPORTANT)) {
            throw new RuntimeException("Failed to bind to XUFSCameraService");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        CameraServiceClient client = controller.serviceClient;
        // This check sits outside the try blocks, so a missing context propagates instead of being
        // swallowed.
        if (client.context == null) {
            throw new IllegalStateException("This is not a remote service wrapper, you can't unbind it");
        }
        try {
            // A missing connection throws IllegalStateException, which the catch below turns into
            // a skip, so unbinding still happens.
            DvrService service = (DvrService) client.connectedService.get();
            if (service == null) {
                throw new IllegalStateException("Service is not connected");
            }
            service.unregisterCallback(client);
        } catch (IllegalStateException e) {
            // not connected, nothing to unregister
        }
        try {
            // Unbinding twice throws IllegalArgumentException, which is ignored so that repeated
            // stops do not fail.
            client.context.unbindService(client.connection);
        } catch (IllegalArgumentException e) {
            // already unbound
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }
}
