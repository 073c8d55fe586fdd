/*
 * Robolectric tests that launch the Player activity with string intent extras on a 400x300 dp mdpi
 * screen and check how its ImageMedia decodes, caches, places, animates and releases an image.
 * store() writes PNGs into the FileStore media library. launch() sets up the activity, records its
 * controller so @After can destroy it, then waits for the background prepare thread and drains the
 * main looper. The test instance subscribes to the default EventBus around each test to collect
 * ErrorEvents. Native graphics mode makes bitmap decoding and drawing real, so sizes and recycling
 * can be asserted.
 */
package uk.org.xibo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import m5.ErrorEvent;
import o5.BitmapCache;
import o5.FileStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import xibo.image.ImageMedia;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h300dp-mdpi")
public class PlayerTest {

    /**
     * ErrorEvents in the order they were posted; the error test reads index 0, then index 1.
     */
    public final List<ErrorEvent> errors = new CopyOnWriteArrayList<>();
    private final List<ActivityController<Player>> players = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onError(ErrorEvent event) {
        errors.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void destroyPlayers() {
        // The default EventBus is a process-wide singleton, so without unregistering, earlier test
        // instances would keep receiving events.
        EventBus.getDefault().unregister(this);
        for (ActivityController<Player> player : players) {
            player.destroy();
        }
    }

    static void store(String name, int width, int height) throws Exception {
        // A zero-filled (black) image; only its dimensions matter for the sample size and the
        // placement.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", FileStore.getFile(RuntimeEnvironment.getApplication(), name));
    }

    /** Starts the Player with these string extras and waits until its image is decoded and set. */
    Player launch(String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player.class);
        // Extras are read as key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, intent).setup();
        // The controller is recorded before waiting, so it is destroyed even if loading fails.
        players.add(controller);
        finishLoading(controller.get().media);
        return controller.get();
    }

    /**
     * Waits at most 10 s for decoding without failing on timeout, then idles the main looper so
     * results posted back to the UI thread are applied. With no media (no uri) or no prepare
     * thread (a cache hit), it only idles.
     */
    static void finishLoading(ImageMedia media) throws Exception {
        if (media != null && media.prepareThread != null) {
            media.prepareThread.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AbsoluteLayout.LayoutParams params(Player player) {
        // The cast holds only while the media view sits in an AbsoluteLayout host.
        return (AbsoluteLayout.LayoutParams) player.media.getView().getLayoutParams();
    }

    @Test
    public void showsTheImageDecodedWithItsSampleSizeAndLetterboxed() throws Exception {
        store("wide.png", 1600, 400);
        Player player = launch("uri", "wide.png");

        // 1600 px for a 400 px region: inSampleSize 4
        assertEquals(400, player.media.cachedBitmap.bitmapWidth);
        // Exactly one child: the ImageView for this media.
        assertEquals(1, player.host.getChildCount());
        ImageView view = (ImageView) player.host.getChildAt(0);
        // The view shows the cached drawable itself, so the cache and the view share one bitmap.
        assertSame(player.media.cachedBitmap, view.getDrawable());
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        // 4:1 in 400x300: 100 px high, centred vertically
        AbsoluteLayout.LayoutParams p = params(player);
        assertEquals(0, p.x);
        assertEquals(100, p.y);
        assertEquals(400, p.width);
        assertEquals(100, p.height);
    }

    @Test
    public void scaleTypeAlignAndValignPlaceTheImage() throws Exception {
        // The 100x300 image fits the 300 px height at its own size, leaving 300 px of free width;
        // the 400x100 image fits the width, leaving 200 px of free height.
        store("tall.png", 100, 300);
        store("flat.png", 400, 100);

        AbsoluteLayout.LayoutParams p = params(launch("uri", "tall.png", "align", "right"));
        // align right puts x at 400 - 100 = 300, and left puts it at 0.
        assertEquals(300, p.x);
        assertEquals(100, p.width);
        assertEquals(0, params(launch("uri", "tall.png", "align", "left")).x);
        // valign bottom puts y at 300 - 100 = 200, and top puts it at 0.
        assertEquals(200, params(launch("uri", "flat.png", "valign", "bottom")).y);
        assertEquals(0, params(launch("uri", "flat.png", "valign", "top")).y);

        Player stretched = launch("uri", "tall.png", "scaleType", "stretch");
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) stretched.media.getView()).getScaleType());
        // stretch uses FIT_XY and the whole 400x300 region, whatever the aspect ratio.
        assertEquals(400, params(stretched).width);
        assertEquals(300, params(stretched).height);
        Player fit = launch("uri", "tall.png", "scaleType", "fit");
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) fit.media.getView()).getScaleType());
        // fit uses CENTER_CROP over the full 400 px width, cropping rather than letterboxing.
        assertEquals(400, params(fit).width);
    }

    @Test
    public void inTransitionRunsWhenTheOptionsAskForOne() throws Exception {
        store("t.png", 400, 300);
        // frames run only as the test moves the clock on
        ShadowChoreographer.setPaused(true);

        View faded = launch("uri", "t.png", "transIn", "fadeIn", "transInDuration", "500").media.getView();
        View flown = launch("uri", "t.png", "transIn", "fly", "transInDirection", "NW", "transInDuration", "500").media.getView();
        // Before any frame runs, fadeIn starts fully transparent, and a fly from NW starts one
        // region width to the left (-400) and one region height up (-300).
        assertEquals(0f, faded.getAlpha(), 0.01f);
        assertEquals(-400f, flown.getTranslationX(), 0.01f);
        assertEquals(-300f, flown.getTranslationY(), 0.01f);

        // the first frame starts the clock of an animator, halfway on from there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // At about 250 ms into a 500 ms animation only loose bounds are checked, since the easing
        // curve is not fixed by the test.
        assertTrue(faded.getAlpha() > 0.1f && faded.getAlpha() < 0.9f);
        assertTrue(flown.getTranslationX() < -40f && flown.getTranslationX() > -360f);

        // 16 + 250 + 300 = 566 ms is past the 500 ms duration, so every value has reached its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, faded.getAlpha(), 0.01f);
        assertEquals(0f, flown.getTranslationX(), 0.01f);
        assertEquals(0f, flown.getTranslationY(), 0.01f);

        // An unknown transition name shows the image straight away: fully opaque, at its full 400
        // px width, and marked as started.
        Player unknown = launch("uri", "t.png", "transIn", "spin");
        assertEquals(1f, unknown.media.getView().getAlpha(), 0.01f);
        assertEquals(400, params(unknown).width);
        assertTrue(unknown.media.imageStarted);
    }

    @Test
    public void cacheServesASecondPreloadAndReleasesAnUnusedBitmap() throws Exception {
        store("c.png", 400, 300);
        // Built directly rather than through launch() so the test can destroy the controller
        // itself.
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class,
                new Intent().putExtra("uri", "c.png")).setup();
        Player player = controller.get();
        finishLoading(player.media);

        // The second media copies the first one's options, region and size so it resolves to the
        // same cache entry.
        ImageMedia second = new ImageMedia();
        second.player = player;
        second.mediaOptions = player.media.mediaOptions;
        second.region = player.media.region;
        second.regionName = player.media.regionName;
        second.width = player.media.width;
        second.height = player.media.height;
        second.prepare();
        second.preLoad();
        finishLoading(second);

        // A cache hit needs no decode thread, so prepareThread stays null.
        assertNull(second.prepareThread);
        assertSame(player.media.cachedBitmap, second.cachedBitmap);
        // Both media share one cached bitmap, which now has two users, and each adds its own view
        // to the host.
        assertEquals(2, second.cachedBitmap.usageCount);
        assertEquals(2, player.host.getChildCount());

        // stop() removes this media's view and drops its use, taking the count from 2 to 1.
        second.stop();
        assertEquals(1, player.host.getChildCount());
        // The bitmap is captured now so that its recycling can be checked after the activity is
        // destroyed.
        Bitmap bitmap = player.media.cachedBitmap.getBitmap();
        assertEquals(1, player.media.cachedBitmap.usageCount);
        // a preload that arrives while stopping runs once stopped
        second.stopping = true;
        second.preLoad();
        // While stopping, preLoad takes no bitmap; the following stop() then takes it, raising the
        // count from 1 to 2.
        assertNull(second.cachedBitmap);
        second.stop();
        assertEquals(2, player.media.cachedBitmap.usageCount);
        second.preDestroy();

        View view = player.media.getView();
        // Destroying the activity empties the host, removes the entry from the shared cache and
        // recycles the bitmap.
        controller.destroy();
        assertEquals(0, player.host.getChildCount());
        assertFalse(BitmapCache.shared.bitmaps.containsKey("c.png_1_1"));
        assertTrue(bitmap.isRecycled());
        // a view still holding the recycled bitmap draws nothing instead of crashing
        ((ImageView) view).setImageBitmap(bitmap);
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aMissingOrUndecodableFilePostsAnErrorAndShowsNothing() throws Exception {
        // A missing file posts code 3000 with the uri and with the mediaId taken from the "id"
        // extra.
        Player missing = launch("uri", "missing.png", "id", "7");
        assertEquals(1, errors.size());
        assertEquals(3000, errors.get(0).code);
        assertEquals("missing.png", errors.get(0).uri);
        assertEquals("7", errors.get(0).mediaId);
        assertTrue(missing.media.error);
        assertEquals(0, missing.host.getChildCount());

        // Text bytes under a .png name give a file that exists but cannot be decoded, which posts
        // code 3001.
        Files.write(FileStore.getFile(RuntimeEnvironment.getApplication(), "bad.png").toPath(), "no image".getBytes());
        Player bad = launch("uri", "bad.png");
        assertEquals(3001, errors.get(1).code);
        assertTrue(bad.media.error);
        assertEquals(0, bad.host.getChildCount());
        // A bad image leaves the screen empty but does not finish the activity.
        assertFalse(bad.isFinishing());
    }

    @Test
    public void existsAnswersFromTheMediaLibrary() throws Exception {
        store("e.png", 40, 30);
        Player player = launch("uri", "e.png");
        assertTrue(player.media.exists());

        // exists() checks the library at call time: deleting the file after launch turns it false.
        File file = FileStore.getFile(player, "e.png");
        assertTrue(file.delete());
        assertFalse(player.media.exists());
    }

    @Test
    public void withoutAUriTheScreenStaysEmpty() throws Exception {
        // With no extras at all, no media is created and nothing is added to the host.
        Player player = launch();
        assertNull(player.media);
        assertEquals(0, player.host.getChildCount());
    }
}
