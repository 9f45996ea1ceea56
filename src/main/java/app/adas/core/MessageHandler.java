/*
 * Routes messages for many unrelated owners through one Handler class: the int type fixed at
 * construction picks the branch of handleMessage and how the Object target is cast, and
 * message.what then picks the action within that branch. Branches cover a test-frame YUV
 * conversion for an ADAS view, license results, sound completion callbacks, preference header
 * rebuilds, once-a-second media ticks, a side menu, a DVR notification icon and update-check
 * dialogs. Type 4 defers to Handler's default, and unknown types throw.
 */
package app.adas.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.calrodor.android.apps.adas1.ADASView1;
import com.calrodor.android.apps.xcdvr1.R;
import com.calrodor.android.media.SoundPlayer;
import com.calrodor.android.preference.MultiPanePreferenceFragment;

import app.dvr.DvrService;
import app.info.AppInfo;
import app.input.ByteSizeHelper;
import app.input.GestureWrapper;
import ui.media.MediaControlView;
import app.update.UpdateChecker;
import app.update.UpdateClickListener;
import app.update.UpdateInfo;
import app.ui.DriverAssistFragment;
import app.ui.IndexUtils;
import audio.AppUtils;
import ui.sidemenu.SideMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Each branch casts target without checking it, so callers must pair each type with a target of
 * the matching class.
 */
public final class MessageHandler extends Handler {
	public final int type;
	public final Object target;

	/**
	 * Binds to the given looper, so messages run on that looper's thread rather than on the
	 * creator's.
	 */
	public MessageHandler(final Object target, final Looper looper, int type) {
		super(looper);
		this.type = type;
		this.target = target;
	}
	
	/**
	 * Type 5 holds the view only through a WeakReference, so queued ticks don't keep a discarded
	 * view alive; super() binds to the calling thread's Looper.
	 */
	public MessageHandler(final MediaControlView mediaControlView){
		super();
		type = 5;
		target = new WeakReference<MediaControlView>(mediaControlView);
	}

	public MessageHandler(Object target, int type) {
		super();
		this.type = type;
		this.target = target;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (type) {
		case 0:
			if (message.what == 1) {
				((ADASView1) target).invalidate();
				Bitmap bitmap = BitmapFactory.decodeFile("/storage/sdcard0/tests/adas_1280x720.jpg");
				// U samples start right after the Y plane, which has 1280 x 720 = 921600 luma
				// bytes.
				int uIndex = 921600;
				int[] pixels = new int[921600];
				if (bitmap != null) {
					try {
						// Copies the whole frame row by row with a stride of 1280; any failure
						// ends handling of this message.
						bitmap.getPixels(pixels, 0, 1280, 0, 0, 1280, 720);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// The pixels are already copied out, so the bitmap can be released before the
					// conversion loop.
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
					// convert the ARGB test frame into planar YUV 4:2:0
					byte[] yuv = new byte[1382400];
					// The U plane has one byte per 2x2 block, 640 x 360 = 230400 bytes, so V
					// starts at 921600 + 230400 = 1152000; the whole buffer is 1.5 x 921600 =
					// 1382400.
					int vIndex = 1152000;
					int pixelIndex = 0;
					int yIndex = 0;
					for (int row = 0; row < 720; row++) {
						for (int col = 0; col < 1280; col++) {
							int color = pixels[pixelIndex];
							int r = (0xff0000 & color) >> 16;
							int g = (0xff00 & color) >> 8;
							int b = color & 0xff;
							// Fixed-point conversion: weights are scaled by 256, +128 rounds, and
							// >>8 scales back. Example: white (255,255,255) gives (220*255+128)>>8
							// = 219, plus 16 = 235.
							int y = ((b * 25 + (g * 129 + r * 66) + 128) >> 8) + 16;
							int u = ((b * 112 + (r * -38 - g * 74) + 128) >> 8) + 128;
							int v = ((r * 112 - g * 94 - b * 18 + 128) >> 8) + 128;
							// Each sample is clamped to 0..255 before being narrowed to a byte.
							if (y < 0) {
								y = 0;
							} else if (y > 255) {
								y = 255;
							}
							yuv[yIndex] = (byte) y;
							// Chroma comes only from even rows and even pixels, so each 2x2 block
							// gives one U and one V sample; pixelIndex parity equals column parity
							// because 1280 is even.
							if (row % 2 == 0 && pixelIndex % 2 == 0) {
								if (u < 0) {
									u = 0;
								} else if (u > 255) {
									u = 255;
								}
								yuv[uIndex] = (byte) u;
								uIndex++;
								if (v < 0) {
									v = 0;
								} else if (v > 255) {
									v = 255;
								}
								yuv[vIndex] = (byte) v;
								vIndex++;
							}
							pixelIndex++;
							yIndex++;
						}
					}
				}
			}
			break;
		case 1:
			int what = message.what;
			// The license result arrives as what: 1 tries to enable ADAS on the callback's
			// delegate, and any other value switches it off; with no callback registered nothing
			// happens.
			final GestureWrapper gestureWrapper = ((AppInfo) target).callback;
			if (gestureWrapper != null) {
				Log.d("ADAS", "onCheckLicenseCallback: " + what);
				if (what == 1) {
					AppUtils.adas.tryToEnable((LicenseTarget) gestureWrapper.delegate);
				} else {
					final LicenseTarget licenseTarget = (LicenseTarget) gestureWrapper.delegate;
					if (licenseTarget != null) {
						((DriverAssistFragment) licenseTarget).setAdasEnabled(false);
					}
				}
			}
			break;
		case 2:
			if (message.what != 2) {
				Log.e("SoundPools", "Unknown message type " + message.what);
				return;
			}

			// Reading listener under the player's lock keeps it from changing between the null
			// check and the call; arg1 and arg2 pass through unchanged.
			synchronized (((SoundPlayer) target).lock) {
				if (((SoundPlayer) target).listener != null) {
					((SoundPlayer) target).listener.onPlayComplete((SoundPlayer) target, message.arg1, message.arg2);
				}
			}
			break;
		case 3:
			switch (message.what) {
			case 1: {
				final MultiPanePreferenceFragment fragment = (MultiPanePreferenceFragment)target;
				final PreferenceScreen preferenceScreen = fragment.getPreferenceScreen();
				if (preferenceScreen != null) {
					preferenceScreen.bind(fragment.screenView);
				}
				break;
				}
			case 2:{
				MultiPanePreferenceFragment fragment = (MultiPanePreferenceFragment)target;
				// The headers are rebuilt in place, so the adapter sees the new list.
				fragment.headers.clear();
				fragment.onBuildHeaders(fragment.headers);
				final ListAdapter adapter = fragment.headerAdapter;
				if (adapter instanceof BaseAdapter) {
					((BaseAdapter)adapter).notifyDataSetChanged();
				}
				// After the rebuild the old selected Header object may be gone, so an equivalent
				// header is searched for.
				final Header selectedHeader = fragment.selectedHeader;
				if (selectedHeader == null) {
					break;
				}
				final ArrayList<Header> headers = fragment.headers;
				final ArrayList<Header> candidates = new ArrayList<Header>();
				for (int i = 0; i < headers.size(); i++) {
					final Header header = headers.get(i);
					// the same header or one with the same id is the only candidate
					if (selectedHeader == header
							|| (selectedHeader.id != -1L && selectedHeader.id == header.id)) {
						candidates.clear();
						candidates.add(header);
						break;
					}
					// Otherwise headers are collected by the first of fragment, intent or title
					// that the selected header has set.
					if (selectedHeader.fragment != null) {
						if (selectedHeader.fragment.equals(header.fragment)) {
							candidates.add(header);
						}
					} else if (selectedHeader.intent != null) {
						if (selectedHeader.intent.equals(header.intent)) {
							candidates.add(header);
						}
					} else if (selectedHeader.title != null && selectedHeader.title.equals(header.title)) {
						candidates.add(header);
					}
				}
				Header match = null;
				final int size = candidates.size();
				// A single candidate wins outright; among several, the first whose fragment
				// arguments, extras or title match is taken, and with no match the selection is
				// left as it was.
				if (size == 1) {
					match = candidates.get(0);
				} else if (size > 1) {
					for (int j = 0; j < size; j++) {
						final Header candidate = candidates.get(j);
						if (selectedHeader.fragmentArguments != null
								&& selectedHeader.fragmentArguments.equals(candidate.fragmentArguments)) {
							match = candidate;
							break;
						}
						if (selectedHeader.extras != null && selectedHeader.extras.equals(candidate.extras)) {
							match = candidate;
							break;
						}
						if (selectedHeader.title != null && selectedHeader.title.equals(candidate.title)) {
							match = candidate;
							break;
						}
					}
				}
				if (match != null) {
					fragment.selectHeader(match);
				}
				break;
			}
			default:
				break;
			}
			break;
		case 4:
			super.handleMessage(message);
			break;
		case 5:
			// A cleared reference or a missing player drops the message, which also ends the tick
			// chain.
			final MediaControlView view = ((WeakReference<MediaControlView>)target).get();
			if (view != null && view.player != null) {
				switch (message.what) {
				case 1:
					view.refresh();
					break;
				case 2:
					int position = view.getPositionMillis();
					// Reschedules so the next tick lands on the next whole second: at 2350 ms the
					// delay is 1000 - 350 = 650 ms. Ticks stop once playback is paused, stopped or
					// the player is inactive.
					if (!view.paused && view.playing && view.player.isActive())
						this.sendMessageDelayed(this.obtainMessage(2),
								1000 - position % 1000);
					break;
				}
			}
			break;

		case 6:
			if (message.what == 1) {
				((SideMenu) target).hide();
			}
			break;
		case 7:
			// Passes true only when arg1 is 1.
			if (message.what == 0)
				((DvrService) target).notificationHelper.showAppIcon(message.arg1 == 1);
			break;
		case 8:
			switch (message.what) {
			case 0: {
				UpdateChecker updateChecker = (UpdateChecker) target;
				Context context = updateChecker.context;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setTitle(updateChecker.getString("update_title"));
 
				builder.setMessage(updateChecker.getString("update_info"));
				UpdateInfo info = updateChecker.updateInfo;
				ByteSizeHelper helper = updateChecker.sizeHelper;
				String text = null;
				// The text depends on displayMode after IndexUtils.decrementChecked: 0 uses the
				// change notes, or a version-and-label template if there are none; 1 and 2 fill
				// the snackbar and notification templates; any other result leaves it null.
				switch (IndexUtils.decrementChecked(updateChecker.displayMode)) {
				case 0:
					text = info.changes;
					if (text != null && !TextUtils.isEmpty(text)) {
						if (TextUtils.isEmpty(null)) {
							text = info.changes;
						} else {
							text = String
									.format(context.getResources()
											.getString(
													R.string.update_available_description_dialog_before_recent_changes),
											info.version, info.changes);
						}
					} else {
						text = String
								.format(context
										.getResources()
										.getString(
												R.string.update_available_description_dialog),
										info.version, helper.context.getString(
												helper.context.getApplicationInfo().labelRes));
					}
					break;
				case 1:
					text = String.format(
							context.getResources().getString(
									R.string.update_available_description_snackbar),
							info.version);
					break;
				case 2:
					text = String.format(
							context
									.getResources()
									.getString(
											R.string.update_available_description_notification),
							info.version, helper.context.getString(
									helper.context.getApplicationInfo().labelRes));
					break;
				default:
					text = null;
					break;
				}
				// This replaces the update_info message set earlier.
				builder.setMessage(text);
				builder.setPositiveButton(
						updateChecker.getString("update_ok"),
						new UpdateClickListener(updateChecker, 0));
				// Mandatory updates get no Cancel button, so updating is the only choice offered.
				if (updateChecker.forceUpdate == false) {
					builder.setNegativeButton(updateChecker.getString("update_cancel"),
							new UpdateClickListener(updateChecker, 1));
				}
				builder.create().show();
				break;
			}
			case 2: {
				UpdateChecker updateChecker = (UpdateChecker) target;
				// Silent checks say nothing when already up to date or when the check fails, but a
				// download failure is toasted every time.
				if (!updateChecker.silent) {
					Toast.makeText(updateChecker.context,
							updateChecker.getString("update_already_latest"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 3: {
				UpdateChecker updateChecker = (UpdateChecker) target;
				Toast.makeText(updateChecker.context,
						updateChecker.getString("update_download_fail"),
						Toast.LENGTH_SHORT).show();
				break;
			}
			case 4: {
				UpdateChecker updateChecker = (UpdateChecker) target;
				if (!updateChecker.silent) {
					Toast.makeText(updateChecker.context,
							updateChecker.getString("update_check_fail"),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
			break;
		default:
			// For what 1 to 3, target goes to NullChecks.assertNull and then throw null raises a
			// NullPointerException; any other what throws a RuntimeException naming the message.
			switch (message.what) {
			case 1:
				NullChecks.assertNull(target);
				throw null;
			case 2:
				NullChecks.assertNull(target);
				throw null;
			case 3:
				NullChecks.assertNull(target);
				throw null;
			default:
				throw new RuntimeException("Unknown message " + message);
			}
		}
	}

}
