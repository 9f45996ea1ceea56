/*
 * Runs a loop that, while adas.running stays true, takes the head of the shared ADAS1.frameQueue,
 * copies its bytes and passes them with the frame's speed to adas.processData, counting each
 * processed frame in ADAS1.processedFrames. The queue's lock is held from peek through processing
 * to poll, so producers that lock the queue wait until a frame is done. The loop sleeps about 30
 * ms between rounds.
 */
package app.adas.core;

import android.util.Log;

import com.calrodor.android.apps.adas1.ADAS1;

public final class AdasProcessingThread extends Thread {
    public final ADAS1 adas;
    public AdasProcessingThread(ADAS1 adas) {
        this.adas = adas;
    }
    public final void run() {
        while (adas.running) {
            synchronized (ADAS1.frameQueue) {
                SpeedFrame frame = ADAS1.frameQueue.peek();
                if (frame != null) {
                    byte[] workingArray = new byte[frame.data.length];
                    System.arraycopy(frame.data, 0, workingArray, 0, workingArray.length);
                    Log.d("ADAS1", "ADAS processing... " + workingArray);
                    if (workingArray.length > 0) {
                        adas.processData(workingArray, frame.speed);
                        ADAS1.processedFrames++;
                    } else {
                        Log.w("ADAS1", "ADAS processing... none");
                    }
                }
                // An empty frame is still removed, so it cannot stall the head of the queue.
                if (frame != null) {
                    ADAS1.frameQueue.poll();
                }
            }
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
        }
    }
}
