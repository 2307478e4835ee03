/*
 * Downloads run one at a time on the service's worker thread in onHandleIntent, while
 * onStartCommand runs on the main thread and can set the shared volatile cancelled flag during a
 * running copy. Each download reports its progress as broadcasts named BROADCAST plus DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's FROM_URI, TO_PATH and
 * AUTOPLAY extras, so a receiver can match it to its request.
 */
package com.meldetec.suarakatakmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH one intent at a time, through TO_PATH.part so that only a whole
 * file stands at TO_PATH. The CANCEL action stops the running download of its FROM_URI at once.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.meldetec.suarakatakmp3.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * Set by the worker thread and read by onStartCommand on the main thread; it is null between
     * downloads, so a cancel that arrives then matches nothing.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here, not behind the running download; the queued copy is then skipped
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(PREFIX + "extra.FROM_URI").equals(downloadingUri))
            cancelled = true;

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Stops a copy loop that may still be running on the worker thread when the service is
        // destroyed.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL intent also goes into the worker queue after onStartCommand; it has already
        // been handled there, so it is dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");

        downloadingUri = uri;
        // Cleared for each download, so a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;

        // An existing file without OVERWRITE counts as done, and no request is made.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false))
        {
            broadcast("DOWNLOADED", intent, null);
            return;
        }

        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Error codes go to the catch block and are broadcast as ERROR, with a message such as
            // "404 Not Found".
            if (connection.getResponseCode() >= 400)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            // Keeps only the lowercased media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; entries in the refused list must match that bare lowercase form.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();

            if (refused != null && refused.contains(type))
            {
                broadcast("ERROR", intent, getString(R.string.unacceptable_file_type, type));
                return;
            }

            broadcast("DOWNLOADING", intent, null);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int count;

            try
            {
                // The flag is checked before each read, so a cancel takes effect once the current
                // read of up to 8192 bytes returns.
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
                in.close();
            }

            // Only a copy that ran to the end of the stream is renamed into place; a cancelled one
            // loses its partial file.
            if (cancelled)
            {
                part.delete();
                broadcast("CANCELLED", intent, null);
            }
            else if (part.renameTo(file))
                broadcast("DOWNLOADED", intent, null);
            else
                throw new IOException(getString(R.string.unable_to_save_file, file.getPath()));
        }
        catch (IOException e)
        {
            part.delete();
            // If the flag was set when the failure happened, the failure is reported as CANCELLED,
            // not ERROR.
            broadcast(cancelled ? "CANCELLED" : "ERROR", intent, e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();

            // Cleared so that a later CANCEL for this URI does not match a download that is no
            // longer running.
            downloadingUri = null;
        }
    }

    private void broadcast(String what, Intent download, String error)
    {
        // For example, what "DOWNLOADED" gives the action PREFIX plus
        // "FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", download.getStringExtra(PREFIX + "extra.FROM_URI"));
        intent.putExtra(PREFIX + "extra.TO_PATH", download.getStringExtra(PREFIX + "extra.TO_PATH"));
        intent.putExtra(PREFIX + "extra.AUTOPLAY", download.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));

        if (error != null)
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);

        sendBroadcast(intent);
    }
}
