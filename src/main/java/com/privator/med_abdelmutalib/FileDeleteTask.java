package com.privator.med_abdelmutalib;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports on the UI thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; execute must be given at least one.
        File file = new File(paths[0]);
        // A file that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the file is still deleted, just not reported.
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
