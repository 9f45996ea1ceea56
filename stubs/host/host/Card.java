/*
 * The simulated camera's memory card for the start and the tests: a folder of recordings (see
 * DashCam) that is filled with a few files when it is prepared.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Card {
    public static File prepare(String... names) throws IOException {
        File card = DashCam.INSTANCE.card;
        File front = new File(card, "front");
        deleteTree(card);
        front.mkdirs();
        if (names.length == 0) {
            names = new String[]{"20240101_120000.MOV", "20240101_120500.MOV", "LOCK_20240101_121000.MOV", "20240101_121200.JPG"};
        }
        for (String n : names) {
            File f = new File(n.startsWith("rear/") ? card : front, n);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[30 * 1024]);
            }
        }
        return card;
    }

    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
