/*
 * Background service that loads a saved AudioCacheMap from a private app file and broadcasts it.
 * The file is read whole into memory, unmarshalled into a Parcel and rebuilt through
 * AudioCacheMap.CREATOR, the reverse of what AudioCacheSaver writes. The reply's action is LOADED,
 * ERROR or CANCELLED, and it always carries a map and the FILENAME that was asked for.
 */
package com.meldetec.suarakatakmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the FILENAME file in the app's storage back into an AudioCacheMap; a file not yet written
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set in onDestroy; volatile because onHandleIntent reads it on the service's worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        Intent result = new Intent("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();

        try
        {
            FileInputStream in = openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            try
            {
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
            }
            finally
            {
                in.close();
            }

            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            // If unparcelling throws, cache keeps the empty map made above, so an ERROR reply
            // still carries a map.
            cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        catch (FileNotFoundException e)
        {
            // Nothing saved yet: the empty map
        }
        catch (IOException | RuntimeException e)
        {
            // a file cut short by an interrupted save does not unparcel
            result.setAction("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.ERROR");
            result.putExtra("com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE", e.toString());
        }

        // CANCELLED replaces LOADED or ERROR, but whatever map was read is still sent.
        if (destroyed)
            result.setAction("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.CANCELLED");

        result.putExtra("com.meldetec.suarakatakmp3.extra.AUDIO_CACHE", cache);

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.meldetec.suarakatakmp3.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
