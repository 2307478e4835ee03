package com.meldetec.suarakatakmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;

        // &= rather than &&, so every path is tried even after one fails. A file that does not
        // exist counts as a failure. No paths gives true.
        for (String path : paths)
            result &= new File(path).delete();

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The callback is optional, so the task can also run with nothing listening.
        if (callback != null)
            callback.onResult(result);
    }
}
