/*
 * Stand-in for the maker's video renderer library com.calrodor.android.media (not served by any
 * registry). Plain: it carries frames and keeps the size and the last frame; it draws nothing.
 */
package com.calrodor.android.media;

public class VideoRenderer {

    /** One camera frame: Y, U and V planes of an I420 image, or one NV21 buffer in plane 0. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int cameraId;
        public final byte[][] yuvPlanes;

        public I420Frame(int width, int height, int cameraId, byte[][] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.cameraId = cameraId;
            this.yuvPlanes = yuvPlanes;
        }

        public byte[] getData(int plane) {
            return yuvPlanes[plane];
        }
    }
}
