/*
 * Receives all of the camera's feature flags in one call. CameraServiceClient calls it only while
 * the camera is active, and it derives multiChannel from channelCount.
 */
package app.dvr;

public interface FeatureStateListener {
    void onFeatureStateChanged(boolean active,
                               boolean cardInserted,
                               boolean recording,
                               boolean micEnabled,
                               boolean eventLocked,
                               boolean multiChannel,
                               boolean wifiConnected);
}
