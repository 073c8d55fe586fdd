/*
 * Resolves media file names against the app's external files folder. getInstance returns the one
 * shared instance whatever context is passed. exists and openStream both resolve through getFile,
 * and openStream throws an IOException when the file is missing or cannot be opened.
 */
package o5;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The player's media library: files in the app's external files folder.
 */
public final class FileStore
{
    private static final FileStore instance = new FileStore();

    public static FileStore getInstance(Context context)
    {
        return instance;
    }

    public static File getFile(Context context, String name)
    {
        return new File(context.getExternalFilesDir(null), name);
    }

    public boolean exists(Context context, String name)
    {
        return getFile(context, name).exists();
    }

    public InputStream openStream(Context context, String name) throws IOException
    {
        return new FileInputStream(getFile(context, name));
    }
}
