/*
 * Finds an attached USB device with vendor ID 6975 and product ID 33537 whose mass storage
 * interface, of subclass 6 and protocol 0x50, has bulk IN and OUT endpoints. It wraps that device
 * and keeps the latest result in the static instance. getUfsDevice also opens the device and
 * claims the interface through init, while findUfsDevice only locates it, so its caller must call
 * init before using connection. closeDevice releases and closes what init opened, and
 * getSdkVersionApp reports an SDK level that can be forced to 29.
 */
package com.calrodor.android.xusb;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

public class XUsbDevice {

	public final UsbManager usbManager;
	public final UsbDevice usbDevice;
	public final UsbInterface usbInterface;
	public UsbDeviceConnection connection;
	/**
	 * File descriptor of the open connection, set by init after a successful claim.
	 */
	private int descriptor;
	private int interfaceId;
	/**
	 * Endpoint addresses, read once in the constructor.
	 */
	private int endpointIn;
	private int endpointOut;

	/**
	 * Shared by both lookups below, each of which resets it to null before searching.
	 */
	public static XUsbDevice instance;
	
	
	/**
	 * Returns 29 on models matched by isRK3326_RGO_11 or when the default preference prefs.mode.b
	 * is true; otherwise it returns the running SDK level, e.g. 33 with the preference off gives
	 * 33.
	 */
	public static int getSdkVersionApp() {
		if (isRK3326_RGO_11()) {
			return 29;
		}
		boolean useModeB = false;
		int version = Build.VERSION.SDK_INT;
		try {
			// The Application is reached by reflection on ActivityThread.currentApplication, so no
			// Context is needed; any failure there leaves the running SDK level.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[]) null));
			useModeB = prefs.getBoolean("prefs.mode.b", false);
			Log.e("XUsbDevice", "Use Mode B = " + useModeB);
			if (useModeB) {
				version = 29;
			}
		} catch (Exception ignore) {
		}
		return version;
	}
	
	public static boolean isRK3326_RGO_11() {
		String model = Build.MODEL;
		// Matches by substring of the build model, so any model name containing either text
		// counts.
		return model.contains("auto_rk3326_r") || model.contains("auto_rk_t");
	}
	
	public static XUsbDevice getInstance() {
		return instance;
	}

	public static XUsbDevice getMassStorageDevice(Context context) {
		return getUfsDevice(context);
	}

	public static XUsbDevice getUfsDevice(Context context) {
		// A device found earlier is not handed out again unless it is still attached.
		instance = null;
		UsbManager usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		Map<String, UsbDevice> deviceList = usbManager.getDeviceList();

		for (UsbDevice device : deviceList.values()) {

			String msg = device.getDeviceName();
			if (Build.VERSION.SDK_INT >= 21) {
				msg += ("- " + device.getProductName());
			}

			Log.i("XUsbDevice", "found usb device: " + msg);

			// Every other device is skipped, whatever its interfaces.
			if (device.getVendorId() != 6975
					|| device.getProductId() != 33537) {
				continue;
			}

			int interfaceCount = device.getInterfaceCount();
			for (int i = 0; i < interfaceCount; i++) {
				UsbInterface iface = device.getInterface(i);

				if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
						|| iface.getInterfaceSubclass() != 6
						|| iface.getInterfaceProtocol() != 0x50) {
					Log.i("XUsbDevice", "device interface not suitable!");
					continue;
				}

				int endpointCount = iface.getEndpointCount();
				// Only warns; other endpoint counts still go on to the scan below.
				if (endpointCount != 2) {
					Log.w("XUsbDevice", "inteface endpoint count != 2 ->" + endpointCount);
				}
				UsbEndpoint ufs_in = null;
				UsbEndpoint ufs_out = null;
				// Non-bulk endpoints are ignored; with several bulk endpoints of one direction,
				// the later one wins.
				for (int j = 0; j < endpointCount; j++) {
					UsbEndpoint ep = iface.getEndpoint(j);
					if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
							ufs_out = ep;
						} else {
							ufs_in = ep;
						}
					}
				}
				if (ufs_out == null || ufs_in == null) {
					Log.e("XUsbDevice", "Not all needed endpoints found!");
					continue;
				}

				instance = new XUsbDevice(usbManager, device, iface, ufs_in,
						ufs_out);

				// init returns quietly when permission is missing, so the returned instance can
				// have a null connection.
				Log.d("XUsbDevice", "device has permission");
				try {
					instance.init();
					return instance;
				} catch (IOException e) {
					e.printStackTrace();
					// A device that failed to open or claim is not handed out.
					instance = null;
					// break leaves only the interface loop, so the search goes on with the next
					// device and a later match can still be returned.
					break;
				}
			}
		}

		return instance;
	}

	public static XUsbDevice findUfsDevice(Context context) {
		// A device found earlier is not handed out again unless it is still attached.
		instance = null;
		UsbManager usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		Map<String, UsbDevice> deviceList = usbManager.getDeviceList();

		for (UsbDevice device : deviceList.values()) {

			String msg = device.getDeviceName();
			if (Build.VERSION.SDK_INT >= 21) {
				msg += ("- " + device.getProductName());
			}

			Log.i("XUsbDevice", "found usb device: " + msg);

			if (device.getVendorId() != 6975
					|| device.getProductId() != 33537) {
				continue;
			}

			int interfaceCount = device.getInterfaceCount();
			for (int i = 0; i < interfaceCount; i++) {
				UsbInterface iface = device.getInterface(i);

				if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
						|| iface.getInterfaceSubclass() != 6
						|| iface.getInterfaceProtocol() != 0x50) {
					Log.i("XUsbDevice", "device interface not suitable!");
					continue;
				}

				int endpointCount = iface.getEndpointCount();
				if (endpointCount != 2) {
					Log.w("XUsbDevice", "inteface endpoint count != 2");
				}
				UsbEndpoint ufs_in = null;
				UsbEndpoint ufs_out = null;
				for (int j = 0; j < endpointCount; j++) {
					UsbEndpoint ep = iface.getEndpoint(j);
					if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
							ufs_out = ep;
						} else {
							ufs_in = ep;
						}
					}
				}
				if (ufs_out == null || ufs_in == null) {
					Log.e("XUsbDevice", "Not all needed endpoints found!");
					continue;
				}

				Log.i("XUsbDevice", "Found xusb device");
				instance = new XUsbDevice(usbManager, device, iface, ufs_in,
						ufs_out);

				// Stops at the first suitable interface, and the check below also ends the device
				// loop, so the first match wins; no connection is opened here.
				break;
			}

			if (instance != null) {
				break;
			}
		}
		return instance;
	}

	public XUsbDevice(UsbManager usbManager, UsbDevice usbDevice,
			UsbInterface usbInterface, UsbEndpoint endpoint_in,
			UsbEndpoint endpoint_out) {

		this.usbManager = usbManager;
		this.usbDevice = usbDevice;
		this.usbInterface = usbInterface;

		// Only the interface id and endpoint addresses are kept; the endpoint objects themselves
		// are not stored.
		interfaceId = usbInterface.getId();
		endpointIn = endpoint_in.getAddress();
		endpointOut = endpoint_out.getAddress();

		Log.d("XUsbDevice", String.format(
				"XUsbDevice: %s, interface=%s interfaceId=%d in=%d out=%d",
				usbDevice.getDeviceName(), usbInterface.toString(),
				interfaceId, endpointIn, endpointOut));
	}

	public void init() throws IOException {

		// Without permission nothing is opened and no error is raised.
		if (!usbManager.hasPermission(usbDevice)) {
			return;
		}

		Log.d("XUsbDevice", "setup device");
		connection = usbManager.openDevice(usbDevice);

		if (connection == null) {
			throw new IOException("deviceConnection is null!");
		}

		// Claims with force set to true; on failure the connection is closed before the exception,
		// so no handle stays open.
		if (!connection.claimInterface(usbInterface, true)) {
			connection.close();
			throw new IOException("could not claim interface!");
		}

		descriptor = connection.getFileDescriptor();
	}

	/**
	 * Any exception, including one from a null connection when init never opened it, is caught and
	 * printed.
	 */
	public void closeDevice() {
		Log.d("XUsbDevice", "close device connection");
		try {
			connection.releaseInterface(usbInterface);
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
