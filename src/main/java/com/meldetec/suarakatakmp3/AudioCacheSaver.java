/*
 * Background service that writes an AudioCacheMap, received as an intent extra, to a private app
 * file in the Parcel format that AudioCacheLoader reads back. It replies with a SAVED, ERROR or
 * CANCELLED broadcast that carries the FILENAME.
 */
package com.meldetec.suarakatakmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's storage.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.meldetec.suarakatakmp3.extra.AUDIO_CACHE");
        Intent result = new Intent("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.SAVED");

        // Once onDestroy has run, the request is answered with CANCELLED and the file is left
        // untouched.
        if (destroyed)
            result.setAction("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.CANCELLED");
        else
        {
            Parcel parcel = Parcel.obtain();

            try
            {
                cache.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces any earlier file; the map is parcelled before the file is
                // opened, and its bytes are written in a single call.
                FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);

                try
                {
                    out.write(parcel.marshall());
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                result.setAction("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.ERROR");
                result.putExtra("com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE", e.toString());
            }
            finally
            {
                // The Parcel is recycled on every path, the error path included.
                parcel.recycle();
            }
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.meldetec.suarakatakmp3.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
