package app.dvr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

/**
 * Runs the service's camera scans (ScanTask) one at a time on its executor.
 */
public final class RootScanner {
    public final DvrService service;
    public ExecutorService executor;
    public ScanTask pendingTask;

    public RootScanner(DvrService service) {
        this.service = service;
    }

    /**
     * Cancels the pending scan and ends the executor. It does not wait for the scan thread,
     * because a scan that opens the camera calls it from that thread.
     */
    public synchronized void stopScanner() throws InterruptedException, TimeoutException {
        if (pendingTask != null) {
            // Counting down ends the scan's 500 ms wait and stops its loop.
            pendingTask.latch.countDown();
        }
        if (executor != null) {
            // shutdown lets a running scan finish; a new executor must be set before the next
            // scan.
            executor.shutdown();
            executor = null;
        }
    }
}
