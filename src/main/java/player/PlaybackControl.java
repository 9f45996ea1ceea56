package player;

/**
 * What the media bar drives on the player.
 */
public interface PlaybackControl {
    boolean isActive();

    void pause();

    /**
     * msec is an absolute position; MediaControlView derives it from the seek bar.
     */
    void seekTo(int msec);

    void resume();
}
