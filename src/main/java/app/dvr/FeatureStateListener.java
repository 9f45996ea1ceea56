package app.dvr;

/**
 * Receives the camera feature flags whenever the service reports an active state.
 */
public interface FeatureStateListener {
    void onFeatureStateChanged(boolean active,
                               boolean micEnabled,
                               boolean hdrEnabled,
                               boolean motionDetect,
                               boolean loopRecord,
                               boolean multiChannel,
                               boolean locked);
}
