/*
 * Wraps a native lane and vehicle detection library. processFrame converts a camera YUV buffer
 * into an OpenCV Mat, runs the native detector, reads lane and vehicle results into the lanes and
 * vehicles lists and the caller's out array, and decides whether to play or just time-stamp lane
 * departure, collision and FVS alerts through WarningCommon. Calibration and vehicle detection run
 * in CalibrationTask on copies of the frame, started only while calibTaskState or vehicleTaskState
 * is 0. The calibration value is restored from SharedPreferences in the constructor and saved
 * again once the native state reaches 0 or 1.
 */
package com.fenrino.adas;

import app.tasks.CalibrationTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.fenrino.adas.WarningBehavior.WarningCommon;

import java.util.ArrayList;

import audio.AppUtils;

import org.opencv.core.Mat;

import org.opencv.core.CvType;

public class ADASInterface extends SmartADAS {

  public final int frameWidth = 640;
  public final int frameHeight = 480;
  public final static int defaultMode ;
  public boolean started = false;

  public boolean initialized = false;
  public int calibrationState = -1;
  /**
   * processFrame starts a calibration task only while this is 0 and sets it to 1 when it does.
   */
  public int calibTaskState = 0;

  /**
   * Tracks what has been persisted: 1 after saving for native state 0, 2 after state 1; reset to 0
   * whenever a new calibration task starts.
   */
  public int savedCalibState = 0;
  static {
    defaultMode = 0;
    System.loadLibrary("opencv_java");
    System.loadLibrary("ADAS_PROC");
  }

  private static native void initial(Context context, String licenseDir);

  private static native int run(long matAddress, double speed, double[] out);

  private static native boolean yuvByte2Mat(long matAddress, byte[] yuv, int width);

  private static native void setCalibration(int cal);

  private native boolean getFVSState();

  private native void setFVD(boolean fvdEnabled);

  private native void getLanesResult(double[] data);

  private native void getVehiclesResult(double[] data);

  private native void setSLane(int slaneEnable);

  private static native int getCalibration();

  private static native void setLaneNative(int startOrPause);

  private static native void setVehicleNative(int startOrPause);

  private static native int VehicleDetPro(long row_addr);

  private static native int Calibration(long row_addr, double km_h);

  private static native int getCalibrationState();

  private static native boolean getVehicleState();

  /**
   * Always passes a fixed speed of 100.0 to the native Calibration call.
   */
  public static int calibrate(long row_addr) {
    return Calibration(row_addr, 100.0);
  }
  public static int detectVehicles(long row_addr) {
    return VehicleDetPro(row_addr);
  }

  public static void enableLaneDetection() {
    setLaneNative(1);
  }

  public static void enableVehicleDetection() {
    setVehicleNative(1);
  }

  public final WarningCommon warning;

  public int warningMode = 0;

  public int speed = 0;

  /**
   * Adjusts the out array in place: two lane slots of five values at indices 0 and 5, then vehicle
   * slots of five from index 10. Lane x values get 106 added before every coordinate is
   * multiplied, e.g. x=100 with factor 1.5 becomes (100+106)*1.5=309.
   */
  public static void scaleCoordinates(double[] in, double factor) {
    int xOffset = 106, yOffset = 0;
    final int laneDefinition = 5, vehicleDefinition = 5;
    int left = 0 * laneDefinition, right = 1 * laneDefinition;
    for (int i = left; i <= right; i += laneDefinition) {
      // A zero first value marks an empty slot, so an empty left lane also leaves the right slot
      // untouched.
      if (in[i] == 0) break;
      if (in[i] != 0) {
        in[i + 0] += xOffset;
        in[i + 1] += yOffset;
        in[i + 2] += xOffset;
        in[i + 3] += yOffset;

        in[i + 0] *= factor;
        in[i + 1] *= factor;
        in[i + 2] *= factor;
        in[i + 3] *= factor;
      }
    }
    // For each vehicle slot only the first two values are offset and only the first three are
    // scaled.
    for (int i = 2 * vehicleDefinition; i < 256; i += vehicleDefinition) {
      if (in[i] == 0) break;

      in[i + 0] += xOffset;
      in[i + 1] += yOffset;

      in[i + 0] *= factor;
      in[i + 1] *= factor;
      in[i + 2] *= factor;

    }
  }

  public final void enableFvd() {
    setFVD(true);
  }
  public final ArrayList<ADASLane> lanes;
  public final ArrayList<ADASVehicle> vehicles;

  /**
   * Applies the same offset and factor as scaleCoordinates to the lane and vehicle objects,
   * truncating to int: x=101 gives (207*1.5)=310.5, stored as 310.
   */
  public final void rescaleResults(double factor) {
    int xOffset = 106, yOffset = 0;

    for (ADASLane lane : lanes) {
      lane.x1 += xOffset;
      lane.y1 += yOffset;
      lane.x2 += xOffset;
      lane.y2 += yOffset;

      lane.x1 = (int) (lane.x1 * factor);
      lane.y1 = (int) (lane.y1 * factor);
      lane.x2 = (int) (lane.x2 * factor);
      lane.y2 = (int) (lane.y2 * factor);

      // Slope and intercept are recomputed from the scaled end points. A vertical lane (x1 equal
      // to x2) makes the slope infinite or NaN.
      lane.slope = (double) (lane.y1 - lane.y2) / (lane.x1 - lane.x2);
      lane.intercept = lane.y1 - lane.slope * lane.x1;
    }
    for (ADASVehicle vehicle : vehicles) {
      // Only x and y get the offset; width and height are only scaled, matching the vehicle
      // branch of scaleCoordinates.
      vehicle.x += xOffset;
      vehicle.y += yOffset;

      vehicle.x = (int) (vehicle.x * factor);
      vehicle.y = (int) (vehicle.y * factor);
      vehicle.width = (int) (vehicle.width * factor);
      vehicle.height = (int) (vehicle.height * factor);
    }
  }

  public final SharedPreferences prefs;
  public Mat yuvMat;

  public final Mat calibMat, vehicleMat;
  public int vehicleTaskState = 0;

  public int frameCounter = 0;

  /**
   * calibrationState stays -1 unless a nonzero saved value exists. In that case the value is
   * pushed to the native side and the state is read back. The speed threshold defaults to 20.
   */
  public ADASInterface(final Context context) {
    lanes = new ArrayList<>();
    vehicles = new ArrayList<>();

    warning = new WarningCommon(context);

    prefs = context.getSharedPreferences("VPSharedPreferences", Context.MODE_PRIVATE);
    final int savedCalibration = prefs.getInt("CalibrationParam", 0);
    if(savedCalibration != 0)
    {
      setCalibration(savedCalibration);
      calibrationState = getCalibrationState();
    }

    warning.speedThreshold = context.getSharedPreferences("Config", Context.MODE_PRIVATE).getInt("SpeedThreshold", 20);
    warning.loadSounds();

    initialized = true;

    // Separate buffers let a background task keep its frame while yuvMat is overwritten by later
    // frames.
    calibMat = new Mat(frameHeight, frameWidth, CvType.CV_8UC3);
    vehicleMat = new Mat(frameHeight, frameWidth, CvType.CV_8UC3);

    initial(context, LicenseInterface.getLicenseDir(context));
    laneDrawer = DrawLane.getInstance(context);
    setSLane(1);
  }

  public DrawLane laneDrawer = null;

  /**
   * Draws whatever lists the last processFrame left, already rescaled; laneDrawer is set in the
   * constructor.
   */
  public final void drawOverlay(Bitmap bitmap) {

    final ArrayList<ADASVehicle> vehicles = this.vehicles;
    final ArrayList<ADASLane> lanes = this.lanes;
    final double speed = this.speed;
    final int calibrationState = this.calibrationState;
    laneDrawer.draw(lanes, vehicles, bitmap, speed, calibrationState);
  }

  /**
   * read yuv buffer into image array object and process it
   * @param buffer  byte buffer of yuv frame
   * @param curSpeed speed of moving vehicle sent into adas SDK library
   * @param out result array filled by the adas SDK library
   * @return result of the native run, or -2 if the frame could not be converted
   */
  public final int processFrame(byte[] buffer, double curSpeed, double[] out) {

    // Allocated once on the first frame and reused.
    if(yuvMat == null)
      yuvMat = new Mat(frameHeight, frameWidth, CvType.CV_8UC3);
    // On conversion failure it returns before touching any state, so lanes, vehicles and out keep
    // the previous frame's data.
    boolean res = yuvByte2Mat(yuvMat.nativeObj, buffer, 201);
    if(!res)
      return -2;

    final Mat mat = yuvMat;

    calibrationState = getCalibrationState();

    speed = (int) curSpeed;
    // The counter wraps from 8 to -1 and is then incremented, so the vehicle task check runs on
    // every ninth frame.
    if(frameCounter >= 8) {
      if (getVehicleState() && vehicleTaskState == 0) {
        vehicleTaskState = 1;
        mat.copyTo(vehicleMat);
        new CalibrationTask(this, 1, 0).execute(vehicleMat.nativeObj);
      }
      frameCounter = -1;
    }
    frameCounter ++;

    int ret = run(mat.nativeObj, curSpeed, out);

    // Cleared so the lists hold only this frame's detections.
    lanes.clear();
    vehicles.clear();

    double[] lane = new double[64];
    getLanesResult(lane);

    int warningSpeedMax = getCalibration() / 1000;

    // lane results come in groups of 6 values
    for(int i = 0; i < 64; i += 6)
    {
      // A zero x1 ends the lane list.
      if(lane[i] == 0) break;
      ADASLane detectedLane = new ADASLane();

      detectedLane.x1 = (int) lane[i];
      detectedLane.y1 = (int) lane[i+1];
      detectedLane.x2 = (int) lane[i+2];
      detectedLane.y2 = (int) lane[i+3];

      double type = lane[i+4];
      detectedLane.departure = lane[i+5] == 1;
      detectedLane.slope = (double)(detectedLane.y1 - detectedLane.y2) / (double)(detectedLane.x1 - detectedLane.x2);
      detectedLane.intercept = detectedLane.y1 - detectedLane.slope * detectedLane.x1;

      // When a lane departure alert is not allowed, the flag is cleared both on the object and in
      // out. Lane 0 (i=0) maps to out[4] and lane 1 (i=6) to out[9].
      if(detectedLane.departure) {
        if (!warning.mayPlayLdwAlert()) {
          out[i / 6 * 5 + 4] = 0;
          detectedLane.departure = false;
        }
      }

      lanes.add(detectedLane);
    }

    // Unless exactly two lanes were found, both lane slots in out (indices 0 to 9) are zeroed and
    // no lanes are kept.
    if(lanes.size() != 2) {
      for (int i = 0; i < 10; i++)
        out[i] = 0;
      lanes.clear();
    }

    double[] vehicle = new double[256];
    getVehiclesResult(vehicle);

    // vehicle results come in groups of 9 values
    for(int i = 0; i < 256; i += 9)
    {
      // A zero x ends the vehicle list.
      if(vehicle[i] == 0) break;
      ADASVehicle detectedVehicle = new ADASVehicle();

      detectedVehicle.x = (int) vehicle[i];
      detectedVehicle.y = (int) vehicle[i+1];
      detectedVehicle.width = (int) vehicle[i+2];
      detectedVehicle.height = (int) vehicle[i+3];

      detectedVehicle.e = vehicle[i + 4];
      detectedVehicle.f = vehicle[i + 5] == 1;
      detectedVehicle.collisionWarning = vehicle[i + 6] == 1;

      double vehicleSpeed = vehicle[i+7];
      double vehicleDist = vehicle[i+8];

      // Only the object flag is cleared here; the alert value in out is left as returned.
      if(detectedVehicle.collisionWarning && !warning.mayPlayFcwAlert()) {
        detectedVehicle.collisionWarning = false;
      }

      vehicles.add(detectedVehicle);
    }

    // A negative native state with no calibration task pending starts one on a copy of this frame.
    // Resetting savedCalibState makes the next result be saved again.
    if(this.calibrationState < 0 && calibTaskState == 0) {
      calibTaskState = 1;
      mat.copyTo(calibMat);

      if (!started) {
        started = true;
      }

      new CalibrationTask(ADASInterface.this, 0, 0).execute(calibMat.nativeObj);
      savedCalibState = 0;
    }

    // Each state is saved at most once per calibration run. A move from 0 to 1 still saves,
    // because 1 is below 2.
    int temp = calibrationState;
    if(temp == 1 && savedCalibState < 2)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("CalibrationParam", getCalibration());
      editor.commit();
      savedCalibState = 2;
    } else if(temp == 0 && savedCalibState < 1) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("CalibrationParam", getCalibration());
      editor.commit();
      savedCalibState = 1;
    }


    // In warning mode, lane departure takes priority: it needs speed above 30 and a flag in out[4]
    // or out[9]. Forward collision is only checked when that alert does not fire. nwdDetected
    // chooses speech over the sound pool.
    if (initialized && warningMode == 1) {

      double speed = this.speed;

      if (warning.soundsLoaded) {
        if (warning.mayPlayLdwAlert() && speed > 30 && (out[4] == 1 || out[9] == 1)) {
          if(!warning.nwdDetected)
            warning.soundPool.play(warning.soundIdLdw, 1, 1, 0, 0, 1);
          else
            AppUtils.speakAlert(warning.context, "adas_ldw");
          warning.lastLdwTime = System.currentTimeMillis();
        } else { //fcw
          if(speed >= warning.speedThreshold && warning.mayPlayFcwAlert()) {
            // Scans vehicle slots from index 10 in steps of five; the fifth value of a slot is the
            // alert flag. The first alert plays once, then the loop stops.
            for (int i = 10; i < out.length; i += 5) {
              if (out[i] == 0) break;
              double alert = out[i+4];
              if(alert == 1) { // fcw alert
                if(!warning.nwdDetected)
                  warning.soundPool.play(warning.soundIdFcw, 1, 1, 0, 0, 1);
                else
                  AppUtils.speakAlert(warning.context, "adas_fcw");
                warning.lastFcwTime = System.currentTimeMillis();
                break;
              }
            }
          }
        }
      }
    } else {
      // not in warning mode
      if (speed < warning.speedThreshold) {
        // Below the threshold only the object flags are cleared; out keeps its values.
        for (ADASLane detectedLane : lanes)
          detectedLane.departure = false;
        for (ADASVehicle detectedVehicle : vehicles)
          detectedVehicle.collisionWarning = false;
      } else if (warning.mayPlayLdwAlert() && speed > 20 && (out[4] == 1 || out[9] == 1)) {
        warning.lastLdwTime = System.currentTimeMillis();
      } else if (warning.mayPlayFcwAlert()) {
        for (int i = 10; i < out.length; i += 5) {
          if (out[i] == 0) break;
          double alert = out[i + 4];
          if (alert == 1) { // FCW
            warning.lastFcwTime = System.currentTimeMillis();
            break;
          }
        }
      }
    }

    // The FVS time is recorded whenever the alert is allowed; sound plays only in warning mode.
    if(this.getFVSState()) {
      boolean doPlayingFvdWarning = warningMode == 1 ? true : false;
      if(warning.mayPlayFvdAlert()) {
        if (doPlayingFvdWarning) {
          if(!warning.nwdDetected)
            warning.soundPool.play(warning.soundIdFvd, 1, 1, 0, 0, 1);
          else
            AppUtils.speakAlert(warning.context, "adas_fvs");
        }
        warning.lastFvdTime = System.currentTimeMillis();
      }
    }
    // Scaling comes last, so every check above sees the native coordinates.
    scaleCoordinates(out, 1.5);
    rescaleResults(1.5);
    return ret;
  }

}
