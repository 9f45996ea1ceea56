/*
 * Independent static helpers for formatting coordinates, reading display, locale and manifest
 * data, switching to immersive mode, reflective method lookup, matching one USB vendor and product
 * pair, skipping XML subtrees, fetching a URL into memory, sending a text-to-speech broadcast for
 * alert tags, and showing dialogs that do not take input focus. None of the helpers calls another.
 * Apart from the shared adas and mainHandler references, each method works only on its arguments.
 */
package audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.apps.adas1.ADAS1;

import app.input.GestureWrapper;
import app.locale.LocaleUtils;
import app.ui.NoopClickListener;
import app.ui.PreferenceClickListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers; adas and mainHandler are shared global references.
 */
public abstract class AppUtils {
	public static ADAS1 adas;

	public static Handler mainHandler;
	public static final int NONE = 0;
	
	/**
	 * Each part is truncated toward zero, never rounded: degrees from the integer part, minutes
	 * from the fraction times 60, and seconds from the leftover minute fraction times 60. For
	 * example, 12.5 gives degs 12, min 30 and sec 0, so LON yields "012.30.00" and LAT or any
	 * other label, including null, yields "12.30.00".
	 */
	public static String formatCoordinate(double coord, String label) {
		final int degs = (int)coord;
		String format = String.valueOf(degs)+".";
		final int min = (int)((coord - (double)degs) * 60.0);
		format = format.concat(String.valueOf(min)+".");
		final int sec = (int) ((((coord - (double)degs) * 60.0) - (double) min) * 60.0);
		format = format.concat(String.valueOf(sec));
		if ("LON".equals(label)) {
			// Longitudes reach 180, so degrees are padded to three digits; latitudes only need
			// two.
			format = String.format("%03d.%02d.%02d", degs, min, sec);
		} else if ("LAT".equals(label)) {
			format = String.format("%02d.%02d.%02d", degs, min, sec);
		} else {
			format = String.format("%d.%02d.%02d", degs, min, sec);
		}
		return format;
	}
	
	/**
	 * Resolves the theme's actionBarSize attribute to whole pixels using the current display
	 * metrics, and returns 0 when the theme does not define it.
	 */
	public static int getActionBarHeight(Activity ctx) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    actionBarHeight =
		                      TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}
	
	/**
	 * From Android N on, the locale comes from LocaleUtils applied to the configuration's
	 * LocaleList; older releases read the single deprecated config.locale field.
	 */
	@SuppressLint("NewApi")
	public static Locale getLocale (Activity activity) {
		Locale locale;
		int sdk = Build.VERSION.SDK_INT;
		Resources resources = activity.getResources();
		final Configuration config = resources.getConfiguration();
		if (sdk >= Build.VERSION_CODES.N) {
            locale = LocaleUtils.getLocale(config.getLocales());
        } else {
        	locale = config.locale;
        }
		return locale;
	}
	
	/**
	 * Reads the manifest meta-data entry xChannel. Any failure is swallowed, including a missing
	 * package or a null metaData bundle that throws on get, and an absent value gives "Unknown".
	 */
	@SuppressLint("NewApi")
	public static String getChannel (Context context) {
		String channel = null;
		try {
			final Object obj = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA)
									.metaData.get("xChannel");
			if (obj != null) {
	        	channel = obj.toString();
			}
		} catch (Exception e) {
		}
		if (channel != null) {
			return channel;
		} else {
			return "Unknown";
		}

	}
	
	@SuppressLint("NewApi")
	public static void hideSystemUi(Activity activity) {
    	int sdk = Build.VERSION.SDK_INT;
		View decor = activity.getWindow().getDecorView();

		// Immersive sticky mode hides the status and navigation bars; a swipe shows them only
		// briefly, without clearing these flags.
		if (sdk >= Build.VERSION_CODES.KITKAT) {
			final int vis = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decor.setSystemUiVisibility(vis);
		} else {
			// Raw visibility flag used on older releases
			int vis = 8;
			decor.setSystemUiVisibility(vis);
		}

	}
	
	/**
	 * Looks the method up by the target's runtime class name. getMethod only finds public methods,
	 * inherited ones included. A null result can mean a null target, an empty name, a failed call,
	 * a void method or a real null return. Expected reflection errors are logged only when verbose
	 * logging is enabled for tag "e"; anything else is logged as an error.
	 */
	public static Object invokeNoArgMethod(Object target, String methodName) {
	    if (target == null || TextUtils.isEmpty(methodName)) {
	        return null;
	    }
	    String clazzName = target.getClass().getName();
	    try {
	        Class<?> clazz = Class.forName(clazzName);
	        Method method = clazz.getMethod(methodName);
	        return method.invoke(target);
	    } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
	        if (Log.isLoggable("e", Log.VERBOSE)) {
	            Log.v("e", "Could not invoke method: " + clazzName + "#" + methodName);
	        }
	    } catch (Throwable t) {
	        Log.e("e", "Unexpected exception when invoking method: " + clazzName + "#" + methodName + " at runtime", t);
	    }
	    return null;
	}
	
	// Any device with this vendor/product id is accepted; the bulk-only
	// mass storage interface check does not change the result
	public static boolean isTargetUsbDevice(UsbDevice device) {
		if (device.getVendorId() != 0x1B3F || device.getProductId() != 0x8301) {
			return false;
		}
		
		int count = device.getInterfaceCount();
		for (int i=0;i<count;i++) {
			UsbInterface iface = device.getInterface(i);
			final int ifaceClass = iface.getInterfaceClass();
			final int ifaceSubClass = iface.getInterfaceSubclass();
			final int protocol = iface.getInterfaceProtocol();
			if (ifaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
					&& ifaceSubClass == 0x6 && protocol == 0x50) {
				final int epCount = iface.getEndpointCount();
				UsbEndpoint usbOutEp = null;
				UsbEndpoint usbInEp = null;
				for (int e=0;e<epCount;e++) {
					UsbEndpoint ep = iface.getEndpoint(e);
					final int type = ep.getType();
					if (type != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					final int dir = ep.getDirection();
					if (dir == UsbConstants.USB_DIR_OUT) {
						usbOutEp = ep;
					} else {
						usbInEp = ep;
					}
				}
				
				if (usbOutEp != null && usbInEp != null) {
					return true;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * getDeclaredMethod sees methods of any visibility but only those declared on clazz itself,
	 * not inherited ones. A private result still needs setAccessible before it is invoked. Any
	 * failure logs a warning and returns null.
	 */
	public static Method findMethod(Class clazz, String methodName, Class... paramTypes) {
        try {
            Method method;
            method = clazz.getDeclaredMethod(methodName, paramTypes);
            return method;
        } catch (Exception e) {
            Log.w("e", String.format("Unable to find method %s.%s", clazz.getSimpleName(), methodName));
        }
        return null;
    }
	
	/**
	 * The parser must be on the START_TAG of the element to skip. Its depth is recorded, and
	 * next() runs until an END_TAG at that same depth or the document end. Example: from <a> at
	 * depth 1, the </b> of a nested element reports depth 2 and is passed over; </a> reports depth
	 * 1 and stops the loop with the parser on it.
	 */
	public static void skipXmlElement (XmlResourceParser parser)
			throws IOException, XmlPullParserException {
		final int outerDepth = parser.getDepth();
		int type;
		while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
				&& (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
			// Skip subtree.
		}
	}
	
	/**
	 * Issues a GET with a 3 s connect timeout and a 5 s read timeout. The body is buffered only
	 * for status 200, so any other status returns null. A timeout returns null. Other exceptions
	 * are swallowed and return whatever bos held at that moment. The stream and connection are
	 * closed in every case.
	 */
	public static ByteArrayOutputStream fetchUrlBytes (String url) {
		ByteArrayOutputStream bos = null;
		BufferedInputStream is = null;
		HttpURLConnection connection = null;
		URL downloadUrl = null;
		int readLen = -1;
		byte[] bytes = new byte[1024];
		
		try {
			downloadUrl = new URL(url);
			connection = (HttpURLConnection) downloadUrl.openConnection();
			
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
			    is = new BufferedInputStream(connection.getInputStream());
			    bos = new ByteArrayOutputStream();
			    while ((readLen = is.read(bytes)) != -1) {
			      if (readLen > 0) {
			    	  bos.write(bytes, 0, readLen);
			    	  bytes = new byte[1024];
			      }
			    }
			}
		} catch (SocketTimeoutException te) {
			// A timeout discards any partially read data
			bos = null;
		} catch (Exception ex) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
			}
		}
		return bos;
	}
	
	/**
	 * Each known tag picks a fixed prompt; any other tag, null included, keeps the default prompt.
	 * The text goes out as a broadcast, so nothing is spoken unless some receiver handles that
	 * action.
	 */
	public static void speakAlert(final Context context, String tag) {
		String text = "请小心驾驶";
		if ("adas_ldw".equals(tag)) {
			text = "车道偏离 请注意";
		} else if ("adas_fcw".equals(tag)) {
			text = "前车距离太近 请注意";
		} else if ("adas_fvs".equals(tag)) {
			text = "前车启动 请注意";
		} else if ("adas_cal_ok".equals(tag)) {
			text = "设置完成";
		}
		
		final Intent nintent = new Intent();
		nintent.setAction("com.nwd.ACTION_SPEAK_TTS");
		nintent.putExtra("extra_tts_text", text);
		context.sendBroadcast(nintent);
	}
	
	/**
	 * FLAG_NOT_FOCUSABLE is set before show(), so the dialog window never takes input focus from
	 * the activity.
	 */
	public static AlertDialog showAlertDialog(final Activity activity,
			int resId, String message, final GestureWrapper settings) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_info).setTitle(resId)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new NoopClickListener(1)).create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
		// The message view is looked up only after show(), because the dialog's content views are
		// built then; the click listener is added only when settings is given.
		if (settings != null) {
			View mv = dialog.findViewById(android.R.id.message);
			mv.setOnClickListener(new PreferenceClickListener(settings, 2));
		}

		return dialog;
	}
	
	/**
	 * After show(), the activity's system UI visibility flags are copied onto the dialog's decor
	 * view, so flags such as those from hideSystemUi also apply while the dialog is up.
	 */
	public static ProgressDialog showProgressDialog(final Activity activity, int resId) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(resId));
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();

		dialog.getWindow().getDecorView()
		.setSystemUiVisibility(activity.getWindow().getDecorView()
				.getSystemUiVisibility());

		return dialog;
	}
}
