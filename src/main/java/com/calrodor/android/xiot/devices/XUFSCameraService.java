/*
 * Declares a DvrService subclass that adds no members of its own.
 */
package com.calrodor.android.xiot.devices;

import app.dvr.DvrService;

public class XUFSCameraService extends DvrService {

}
