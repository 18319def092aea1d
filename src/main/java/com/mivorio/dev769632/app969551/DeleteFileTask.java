/*
 * Runs one file deletion on an AsyncTask. doInBackground deletes the path, and onPostExecute hands
 * the outcome to the callback when one was given.
 */
package com.mivorio.dev769632.app969551;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the callback, on the main
 * thread, whether the file is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onResult(boolean success);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths.length == 0 || paths[0] == null || paths[0].length() == 0)
            return false;
        File file = new File(paths[0]);
        // Counts an already missing file as success. For a path that never existed, delete()
        // returns false but exists() is also false, so the result is true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onResult(success);
    }
}
