package uk.org.xibo.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import m5.ErrorEvent;
import o5.FileStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, with Robolectric doing the host's part (not part of the test suite):
 * mvn -B -q test -Dtest=PlayerStart -Dmedia=IMAGE [-Doptions=key=value,key=value]
 * The image goes into the media library, the Player is launched with uri=its name and the options
 * as string extras, and the screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayerStart {

    private volatile ErrorEvent error;

    @Subscribe
    public void onError(ErrorEvent event) {
        error = event;
    }

    @Test
    public void start() throws Exception {
        File media = new File(System.getProperty("media"));
        Files.copy(media.toPath(), FileStore.getFile(RuntimeEnvironment.getApplication(), media.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class).putExtra("uri", media.getName());
        for (String option : System.getProperty("options", "").split(",")) {
            String[] pair = option.split("=", 2);
            if (pair.length == 2) {
                intent.putExtra(pair[0], pair[1]);
            }
        }

        EventBus.getDefault().register(this);
        Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
        // the UI loop, until the image is shown or an error is posted
        for (int i = 0; i < 1000 && error == null && !player.media.imageStarted; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("??VDIWEA".charAt(item.type) + " " + item.tag + ": " + item.msg);
        }
        System.out.println(error != null ? "Error event " + error.code + ": " + error.message
                : player.media.imageStarted ? "Shown: " + media.getName() + " at " + player.media.placement.summary()
                : "Nothing shown");

        View screen = player.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
