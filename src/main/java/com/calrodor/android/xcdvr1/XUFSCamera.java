/*
 * Links a USB camera to a native library and routes what the camera reports into shared DVR state.
 * openDevice opens the camera natively and keeps the USB connection only if that succeeds. On the
 * first frame while cameraState is false, renderFrame sends status (0x09), identity (0x1D) and tag
 * (0xF0) queries. receiveData handles messages that arrive under those same codes. It updates
 * DvrService.sharedState, preferences and remote callbacks, and it needs frameListenerHolder set
 * first. Frames go to remote callbacks and, for camera 0 at 1280 wide, to local frame listeners
 * together with the current GPS speed.
 */
package com.calrodor.android.xcdvr1;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;

import app.adas.core.NullChecks;
import app.dvr.CallbackRegistry;
import app.dvr.CameraClientCallback;
import app.dvr.CameraHolder;
import app.dvr.CameraSettings;
import app.dvr.DvrService;
import app.dvr.EventRateCounter;
import app.dvr.FrameListener;
import app.dvr.StateFlag;

import audio.AppUtils;

import com.calrodor.android.media.VideoRenderer;

import location.GpsTracker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class XUFSCamera 
{
	public XUFSCamera() {
	}

	public XUFSCamera(UsbDevice device) {
		this.usbDevice = device;
	}

	public UsbDevice usbDevice;
	public UsbDeviceConnection usbConnection;
    /**
     * Static and set to the application context on each open, so it does not hold on to an
     * activity.
     */
    private static Context mContext;

    /**
     * Serializes the native open, so two openDevice calls on one instance cannot run it at the
     * same time.
     */
    public final Object lock = new Object();

	public int cameraIndex = 0;

    /**
     * Returns true only when native openCamera returns 1. On any other result or an exception it
     * closes the passed connection; on success this object keeps the connection.
     */
    public final boolean openDevice(UsbDeviceConnection connection, Context context) {
        boolean success;
        mContext = context.getApplicationContext();
        synchronized (lock) {
			usbDevice.getDeviceName();
			connection.getFileDescriptor();
			NullChecks.touchContext(mContext);
			success = false;
			try {
				success = openCamera("", mContext) == 1;
			} catch (Exception e) {
			}
		}
		if (!success) {
			connection.close();
		} else {
			usbConnection = connection;
		}
        return success;
    }

    /**
     * Forwards audio samples to every remote callback. It does nothing while no holder is set, and
     * a RemoteException from one callback is logged without stopping the rest.
     */
    public void playFrame(byte[] buff, int count){
    	if(frameListenerHolder!=null) {
            CameraHolder cameraHolder = (CameraHolder) frameListenerHolder;
            for (CameraClientCallback callback : cameraHolder.service.remoteCallbacks) {
                try {
                    callback.onAudioSamples(buff, count);
                } catch (RemoteException e) {
                    Log.e("XCDVRApp.Remote",
                          "Failed to execute remote call", e);
                }
            }
        }

    }

    /**
     * code selects the message type, subcode carries a value or bit flags, and buff carries any
     * payload. frameListenerHolder is cast and used without a null check, so it must be set before
     * this is called.
     */
    public void receiveData(int code, int subcode, byte[] buff, int count) {
        CameraHolder holder = (CameraHolder) frameListenerHolder;
	        switch (code) {
	        	case 0x17:
	        		// A zero subcode sends nothing. Callbacks are iterated under the service lock
	        		// here, unlike in the other cases.
	        		if(subcode!=0)
	            	try {
	            		synchronized (holder.service.lock) {
	            			for (CameraClientCallback callback : holder.service.remoteCallbacks) {
	            				try {
	            					callback.setDelaySeconds(subcode);
	            				} catch (RemoteException e) {
	            					Log.e("XCDVRApp.Remote",
	            						  "Failed to execute remote call", e);
	            				}
	            			}
	            		}
				   } catch (Exception e) {
			              e.printStackTrace();
				   }
	        		break;
                case 0x5:
                        holder.service.broadcastData(buff);
                        break;
                case 0x9: {
	            	DvrService service = holder.service;
	        		// The char cast keeps the low 16 bits, which hold every flag tested below. For
	        		// example, 0x8043 means card present, recording, two channels and speed unit
	        		// supported, with no event lock, no mic and no wifi.
	        		char flags = (char)subcode;
	            	
	        		CameraSettings settings = DvrService.sharedState;
	        		if((flags & 0x01)>0){
	        			settings.cardInserted =true;
	        		}else{
	        			settings.cardInserted =false;
	        		}
	        		
	              if((flags & 0x02)>0){
	        			settings.recording =true;
	        		}else{
	        			settings.recording = false;
	        		}
	              
	              // Recording forces the card flag on whatever bit 0x01 says, so this must follow
	              // the card check.
	              if(settings.recording)
	            	  settings.cardInserted = true;
	        		
	        		if((flags & 0x04)>0){
	        			settings.eventLocked=true;
	        		}else{
	        			settings.eventLocked=false;
	        		}
	        		
	        		if((flags & 0x20)>0){
	        			settings.micEnabled=true;
	        		}else{
	        			settings.micEnabled=false;
	        		}
	        		
	        		if((flags & 0x40)>0){
	        			settings.channelCount=2;
	        		}else{
	        			settings.channelCount=1;
	        		}
                        // The channel count is written on each status message with apply, which is
                        // asynchronous. The speed-support flag below is written with commit, and
                        // only when it changes.
                        service.prefs.edit().putInt("xufscamera.count", settings.channelCount).apply();
	        		
	        		if((flags & 0x800)>0){
	        			settings.wifiConnected =true;
	        		}else{
	        			settings.wifiConnected=false;
	        		}
	        		
	        		if((flags & 0x8000)>0){
	        			settings.speedUnitSupported=true;
	        		}else{
	        			settings.speedUnitSupported=false;
	        		}
	        		
	        		boolean storedSupport = service.prefs.getBoolean("prefs.speed_unit_support", false);
	        		if(settings.speedUnitSupported != storedSupport){
	        			service.prefs.edit().putBoolean("prefs.speed_unit_support", settings.speedUnitSupported).commit();
	        		}
	        		
	        		boolean hardwareBootup = (flags & 0x2000)>0;
	        		boolean ignoreMediaState = (flags & 0x4000)>0;
	        		
	        		// Any status message marks the camera active before the callbacks are
	        		// notified, so they see the new flags.
	        		settings.active=true;
	        		
	        		for (CameraClientCallback callback : service.remoteCallbacks) {
	        			try {
	        				callback.onStatusUpdated();
	        			} catch (RemoteException e) {
	        				Log.e("XCDVRApp.Remote",
	        					  "Failed to execute remote call", e);
	        			}
	        		}
	        		
	        		// ask for the speed unit once if the camera supports it
	        		if(settings.speedUnitSupported && !settings.speedUnitAsked) {
	        			// The 0x43 query is resent on each status message until its reply (case
	        			// 0x43) sets speedUnitAsked.
	        			if (service.camera != null) {
		        			XUFSCamera.sendCommand2(0x43, 0, 0, null);
		        		}
	        		}
	                break;
                }
				case 0x1D: {
					DvrService service = holder.service;
					String deviceId = null;
					if(buff!=null) {
						try {
							// The id is capped at 17 bytes and decoded with the platform charset.
							// For example, "WCM-1.2.3" gives model "WCM" and firmware "1.2.3".
							// "ABC1.2X" gives model "ABC" and firmware "1.2", because other
							// prefixes drop the last character. An id too short for these
							// substrings throws inside the try, and the prefs writes are skipped.
							int length = buff.length > 17?17:buff.length;
							deviceId = new String(buff,0,length);
							String deviceFirmware = "";

							if(deviceId.startsWith("WCM")||deviceId.startsWith("WCA")||deviceId.startsWith("WCQ")||deviceId.startsWith("WCF") ){
								DvrService.deviceModel = deviceId.substring(0,3);
								deviceFirmware = deviceId.substring(4);
							}else{
								DvrService.deviceModel = deviceId.substring(0,3);
								deviceFirmware = deviceId.substring(3,deviceId.length()-1);
							}

							DvrService.firmwareVersion = deviceFirmware;

							service.prefs.edit().putString("device.model",DvrService.deviceModel).commit();
							service.prefs.edit().putString("device.firmware",DvrService.firmwareVersion).commit();
						} catch (Exception e) {

						}
					}
					break;
				}
				case 0xF0: {
					try {
						// The whole payload becomes the tag. A null buff throws inside the try and
						// leaves the earlier tag in place.
						String deviceTag = new String(buff);
						DvrService.deviceTag = deviceTag;

					} catch (Exception e) {

					}
					break;
				}

                case 0x3C:
					// Releases anything waiting on the service's ready latch.
					holder.service.readyLatch.countDown();
					break;

                case 0x43: {
					CameraSettings settings = DvrService.sharedState;
					settings.speedUnit = subcode;
					String unit;
					// Subcode 1 means mi/h and any other value means km/h. The preference is
					// rewritten only when it differs, and setting speedUnitAsked stops the
					// repeated queries from status handling.
					if (subcode == 1) {
						unit = "mi/h";
					} else {
						unit = "km/h";
					}
					if (!unit.equals(holder.service.prefs.getString("prefs.speed_unit", "km/h"))) {
						holder.service.prefs.edit().putString("prefs.speed_unit", unit).commit();
					}
					settings.speedUnitAsked = true;
					break;
                }
	        }
	}
    
        /**
         * One flag shared by all instances, created in the static initializer; it gates the
         * first-frame queries.
         */
        public static final  StateFlag cameraState;
        
	public void renderFrame(VideoRenderer.I420Frame frame) {

		    // The flag is set before the queries go out, so later frames skip them while it stays
		    // true.
		    if(!cameraState.value){
                cameraState.value=true;
                XUFSCamera.sendCommand2(0x09, 0, 0, null);
                XUFSCamera.sendCommand2(0x1D, 0, 0, null);
                XUFSCamera.sendCommand2(0xF0, 0, 0, null);

            }

		    if(frameListenerHolder!=null) {
		        CameraHolder cameraHolder = (CameraHolder) frameListenerHolder;
		        // The rate counter belongs to the shared service, so tick and update happen under
		        // its monitor as one step.
		        EventRateCounter rateCounter = cameraHolder.service.frameRateCounter;
		        synchronized (rateCounter) {
		            rateCounter.tick();
		            rateCounter.update();
		        }
		        for (CameraClientCallback callback : cameraHolder.service.remoteCallbacks) {
		            try {
		                callback.onFrame(frame);
		            } catch (RemoteException e) {
		                Log.e("XCDVRApp.Remote",
		                      "Failed to execute remote call", e);
		            }
		        }

		        // GPS speed and frame data go to frame listeners only when camera 0 is selected and the
		        // frame is 1280 wide.
		        if(DvrService.selectedCamera==0x0 && frame.width==1280)
		        {
		        	double speed=0;
		        	try{

		        		GpsTracker tracker = DvrService.locationFilter.tracker;
		        		Location lastLocation = null;
		        		if(tracker.lastLocation!=null){
		        			// A fix older than 5000 ms counts as no fix, and the speed reported is
		        			// 0.
		        			if(System.currentTimeMillis()-tracker.lastTime>5000){
		        				lastLocation = null;
		        			}else{
		        				lastLocation = tracker.lastLocation;
		        			}
		        		}

		        		if(lastLocation!=null) {
		        			speed = lastLocation.getSpeed();
		        			// m/s to km/h
		        			speed = 3600.0 * speed * 0.001;
		        			BigDecimal bd = new BigDecimal(speed);
		        			bd = bd.setScale(2, RoundingMode.HALF_UP);
		        			speed = bd.doubleValue();
		        		}else{
		        			speed = 0;
		        		}

		        	}
		        	catch(Exception ex){

		        	}
		        	
		        	// Plane 0 of an I420 frame is the luma plane, so listeners get only that plane
		        	// with the frame's width and height.
		        	byte [] data = frame.getData(0);
		        	int camera = DvrService.selectedCamera;
		        	Object[] listeners = CallbackRegistry.snapshotListeners();
		        	// A null array means no listeners to call, and delivery is skipped.
		        	if (listeners != null) {
		        		for (int i = 0; i < listeners.length; i++) {
		        			((FrameListener) listeners[i]).onImageAvailable(data, frame.width, frame.height, camera, speed);
		        		}
		        	}
		        }
		    }
    }
    static {
		// Loads the native libraries in this order before any native method can be called.
		System.loadLibrary("jpeg-turbo");
		System.loadLibrary("xandroid-ndk");
		System.loadLibrary("xufscamera");
		
		cameraState = new StateFlag();
    }

	public static native int openCamera(String path, Context context);
	public static native int getXUFSDevice(Context context, String path);
	public native int readCamera(int mode);
	public static  native int sendCommand(int command, int value, int length, byte[] data);
	/**
	 * The command codes sent by this class (0x09, 0x1D, 0xF0, 0x43) match the codes that
	 * receiveData handles.
	 */
	public static  native int sendCommand2(int command, int value, int length, byte[] data);
	public static  native void closeCamera();

    /**
     * renderFrame and playFrame skip their work while this is null, but receiveData assumes it is
     * set.
     */
    public static CameraHolder frameListenerHolder;

    /**
     * Sends the position as text of the form "<E|W><lon> <N|S><lat> <speed>" under command 0x20,
     * with the byte count as length.
     */
    public static void sendGpsPosition(double lon, double lat, double spd) {

    	// Magnitudes are formatted without sign because the hemisphere letter carries it; for
    	// example, lon -73.9 becomes "W" followed by the formatted 73.9.
    	double longitude = Math.abs(lon);
    	double latitude = Math.abs(lat);

    	String lonHemisphere = lon<0?"W":"E";
		String latHemisphere = lat<0?"S":"N";

    	String lonSegment = AppUtils.formatCoordinate(longitude, "LON");
    	String latSegment = AppUtils.formatCoordinate(latitude, "LAT");

    	int speed = 0;
		try{
			// Pattern "0" rounds to a whole number using DecimalFormat's default HALF_EVEN mode,
			// so 36.5 gives 36 and 37.5 gives 38. A value that cannot be parsed leaves speed at 0.
			DecimalFormat formatter = new DecimalFormat("0");
			String spdStr = formatter.format(spd);
			speed = Integer.parseInt(spdStr);
		}
		catch(Exception ex){

		}

		String params = lonHemisphere + lonSegment + " " + latHemisphere + latSegment + " " + speed;
		byte [] bytes = params.getBytes();
		try {
			sendCommand2(0x20, 0, bytes.length, bytes);
		}
		catch(Exception ex){

		}
	}

}
