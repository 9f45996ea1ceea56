/*
 * Timer task whose mode picks one action: mode 0 steps a lane's line width, mode 1 hides the lane,
 * and any other mode leaves the splash screen for the main activity.
 */
package app.tasks;

import android.content.Intent;

import com.fenrino.adas.DrawLane;
import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.SplashActivity;

import java.util.TimerTask;

public final class DelayedActionTask extends TimerTask {
    public final int mode;
    public final Object target;

    public DelayedActionTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DrawLane drawLane = (DrawLane) target;
                // Cycles through 0 to 6: a width of 6 becomes (6 + 1) % 7 = 0.
                drawLane.lineWidth = (drawLane.lineWidth + 1) % 7;
                return;
            case 1:
                (((DrawLane) target)).visible = false;
                return;
            default:
                SplashActivity splashActivity = (SplashActivity) target;
                Intent intent = new Intent(splashActivity, MainActivity.class);
                splashActivity.startActivity(intent);
                // Finishing takes the splash off the back stack, so Back does not return to it.
                splashActivity.finish();
                return;
        }
    }
}
