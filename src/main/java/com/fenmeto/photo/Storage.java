/*
 * Builds File paths for saved images and shared files: a PNG named from the current time under a
 * DCIM subdirectory (Camera when none is given), or a given name in a "shared" folder under the
 * public Documents directory or the app cache. Each method creates its directory first and returns
 * null when that fails or when type is not 1; the files themselves are not created.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Storage
{
    static File getOutputMediaFile(int type, String subdirectory)
    {
        File mediaFile = null;

        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        if (subdirectory != null)
        {
            mediaStorageDir = new File(mediaStorageDir, subdirectory);
        }
        else
        {
            mediaStorageDir = new File(mediaStorageDir, "Camera");
        }

        // mkdirs runs only when the directory is missing, so an existing directory goes straight
        // to naming the file.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
        {
            Log.d("ContentValues", "failed to create directory " + mediaStorageDir.toString());
        }
        else
        {
            // The stamp has one-second resolution, so two calls within the same second yield the
            // same path.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            if (type == 1)
            {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "IMG_" + timeStamp + ".png");
            }
        }

        return mediaFile;
    }

    static File getOutputTempFile(int type, String name)
    {
        File mediaFile = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "shared");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
        {
            Log.d("ContentValues", "failed to create directory: " + mediaStorageDir.toString());
        }
        else if (type == 1)
        {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + name);
        }

        return mediaFile;
    }

    static File getSharedTempFile(Context c, int type, String name)
    {
        File mediaFile = null;

        File mediaStorageDir = new File(c.getCacheDir(), "shared");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
        {
            Log.d("ContentValues", "failed to create directory: " + mediaStorageDir.toString());
        }
        else if (type == 1)
        {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + name);
        }

        return mediaFile;
    }

}
