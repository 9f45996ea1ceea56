/*
 * Runs a static ADAS call on a background thread and handles its result on the UI thread.
 * doInBackground passes the first Long to the call chosen by mode, and onPostExecute hands the
 * Integer to onCalibrated, which resets the matching task-state field on the shared ADASInterface.
 * A successful calibration, result 0, plays a cue and shows a localized toast.
 */
package app.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrino.adas.ADASInterface;
import com.fenrino.adas.WarningBehavior.WarningCommon;

import audio.AppUtils;

// Mode 0 runs the ADAS calibration, any other mode runs vehicle detection.
public final class CalibrationTask extends AsyncTask<Long, Void, Integer> {
    public int mode;
    public final ADASInterface adasInterface;

    public CalibrationTask(ADASInterface adasInterface, int mode) {
        this.mode = mode;
        this.adasInterface = adasInterface;
    }

    /**
     * Maps value 1 to mode 1 (vehicle detection) and every other value, such as 0 or 2, to mode 0
     * (calibration).
     */
    public CalibrationTask(ADASInterface adasInterface, int value, int flag) {
        this(adasInterface, value == 1 ? 1 : 0);
    }

    @Override
    public final Integer doInBackground(Long... params) {
        switch (mode) {
            case 0:
                return calibrate(params);
            default:
                return calibrate(params);
        }
    }

    @Override
    public final void onPostExecute(Integer result) {
        switch (mode) {
            case 0:
                onCalibrated(result);
                return;
            default:
                onCalibrated(result);
                return;
        }
    }

    public final Integer calibrate(Long... params) {
        switch (mode) {
            case 0:
                // Only params[0] is read, so execute must be given at least one Long.
                return ADASInterface.calibrate(params[0]);
            default:
                return ADASInterface.detectVehicles(params[0]);
        }
    }

    public final void onCalibrated(Integer result) {
        switch (mode) {
            case 0:
                // The state is reset before the result is checked, so a failed calibration clears
                // it as well.
                adasInterface.calibTaskState = 0;
                if (result == 0) {
                    WarningCommon warningCommon = adasInterface.warning;
                    // With nwdDetected set, the success cue is spoken through AppUtils rather than
                    // played from the sound pool at full volume.
                    if (warningCommon.nwdDetected) {
                        AppUtils.speakAlert(warningCommon.context, "adas_cal_ok");
                    } else {
                        warningCommon.soundPool.play(warningCommon.soundIdCalibOk, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                    WarningCommon warningCommon2 = adasInterface.warning;
                    // Chinese when isChinese is true, Vietnamese when the language code ends in
                    // vi, English otherwise; duration 1 is Toast.LENGTH_LONG.
                    String message = warningCommon2.isChinese() ? "校准成功" : warningCommon2.context.getResources().getConfiguration().locale.getLanguage().endsWith("vi") ? "Hiệu chuẩn thành công" : "Calibration Successful";
                    Toast.makeText(warningCommon2.context, message, 1).show();
                    adasInterface.started = false;
                    return;
                }
                return;
            default:
                adasInterface.vehicleTaskState = 0;
                if (result != -1) {
                    result.intValue();
                }
        }
    }
}
