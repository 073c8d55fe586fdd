package xibo.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import o5.FileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriImageMediaTest {

    /**
     * Only player and the uri option are set, which is all that exists() and prepare() need in
     * these tests.
     */
    static UriImageMedia media(int mode, String uri) {
        UriImageMedia media = new UriImageMedia(mode);
        media.player = Robolectric.buildActivity(Activity.class).create().get();
        media.mediaOptions = new MediaOptions();
        media.mediaOptions.put("uri", uri);
        return media;
    }

    @Test
    public void modeZeroDecodesTheUriOption() {
        UriImageMedia media = media(0, "content%3A%2F%2Fmedia%2Fa%20b.png");
        assertTrue(media.exists());
        media.prepare();
        assertTrue(media.prepared);
        assertEquals("content://media/a b.png", media.mediaUri.toString());

        // A blank uri does not count as existing in mode 0.
        assertFalse(media(0, "  ").exists());
        media.preDestroy();
        // After preDestroy, the same media no longer reports that it exists.
        assertFalse(media.exists());
    }

    @Test
    public void fileModeResolvesAFileOfTheMediaLibrary() throws Exception {
        UriImageMedia stored = media(1, "stored.png");
        File file = FileStore.getFile(stored.player, "stored.png");
        assertTrue(file.createNewFile());
        assertTrue(stored.exists());
        stored.prepare();
        assertTrue(stored.prepared);
        assertEquals("file://" + file.getAbsolutePath(), stored.mediaUri.toString());

        UriImageMedia missing = media(1, "missing.png");
        assertFalse(missing.exists());
        missing.prepare();
        // A name with no file in the library is left unprepared.
        assertFalse(missing.prepared);

        UriImageMedia folder = media(1, "folder");
        assertTrue(FileStore.getFile(folder.player, "folder").mkdir());
        folder.prepare();
        // A directory under the name exists on disk, but it is still not prepared.
        assertFalse(folder.prepared);
    }
}
