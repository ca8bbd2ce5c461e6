package com.privator.med_abdelmutalib;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a url. execute(url). The listener gets null when the file cannot be
 * read, and nothing when cancelled.
 */
public class RemoteMetadataTask extends CancellableTask<TrackInfo> {
    private final MetadataListener listener;

    public RemoteMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the variant with headers takes a network url; the plain one takes file paths.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, failures included.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
