/*
 * The start (not a test; the default test run skips it): launches the app the way a user does,
 * from the launcher's SplashActivity with the simulated dash camera plugged in, follows it to
 * MainActivity, writes a screenshot of each screen it reaches to target/screens/ and prints what
 * each screen shows. The simulated camera's card folder is used as it is; only a missing or empty
 * one is filled with sample recordings. Run: mvn test -Dtest=AppStart
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrodor.android.apps.xcdvr1.MainActivity;
import com.calrodor.android.apps.xcdvr1.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String[] held = DashCam.INSTANCE.card.list();
        if (held == null || held.length == 0) {
            Card.prepare();
        }
        Phone.plugInCamera();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Phone.launch(SplashActivity.class, launcher);
        Phone.pass(300);
        show("splash", splash);
        Phone.pass(3500);
        Activity main = Phone.current();
        if (!(main instanceof MainActivity)) {
            throw new AssertionError("the splash did not open MainActivity: " + main);
        }
        show("live", main);
        app.dvr.CameraSettings s = app.dvr.DvrService.sharedState;
        System.out.println("camera status: active=" + s.active + " card=" + s.cardInserted + " recording=" + s.recording
                + " mic=" + s.micEnabled + " lock=" + s.eventLocked + " cameras=" + s.channelCount
                + " model=" + app.dvr.DvrService.deviceModel + " firmware=" + app.dvr.DvrService.firmwareVersion
                + " ssid=" + app.dvr.DvrService.deviceTag);
        Phone.shutDown();
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder sb = new StringBuilder();
        describe(root, sb, "  ");
        System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + "), " + png + "\n" + sb);
    }

    static void describe(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? safeName(v) : null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(indent).append(id == null ? "text" : id).append(": \"").append(((TextView) v).getText()).append("\"\n");
        } else if (v instanceof ImageView && id != null) {
            sb.append(indent).append(id).append(" (image)\n");
        } else if (id != null && !(v instanceof ViewGroup)) {
            sb.append(indent).append(id).append(" (").append(v.getClass().getSimpleName()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), sb, indent);
            }
        }
    }

    static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
