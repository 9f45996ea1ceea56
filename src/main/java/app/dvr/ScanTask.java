/*
 * run never reads mode. result is left null when the scan gives up or is cancelled.
 */
package app.dvr;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Mode 0: looks for the camera up to 10 times, 500 ms apart, until it is open or the scan is
 * cancelled through latch.
 */
public final class ScanTask implements Runnable {
    public final RootScanner scanner;
    public final int mode;
    /**
     * RootScanner.stopScanner counts this down once, which ends both the loop and any wait in
     * progress.
     */
    public final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Volatile, so another thread sees the camera written by the scan thread.
     */
    public volatile Object result;

    public ScanTask(RootScanner scanner, int mode) {
        this.scanner = scanner;
        this.mode = mode;
    }

    @Override
    public void run() {
        DvrService service = scanner.service;
        try {
            for (int attempt = 0; attempt < 10 && latch.getCount() > 0; attempt++) {
                if (service.camera != null) {
                    result = service.camera;
                    return;
                }
                // A true return is taken as an opened camera.
                if (service.openCamera(true)) {
                    result = service.camera;
                    return;
                }
                // Returns true only if cancelled during the wait. Ten failed attempts take about 5
                // s of waiting.
                if (latch.await(500, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor can see it.
            Thread.currentThread().interrupt();
        }
    }
}
