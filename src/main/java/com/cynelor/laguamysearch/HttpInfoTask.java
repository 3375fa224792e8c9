package com.cynelor.laguamysearch;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a URL with MediaMetadataRetriever on a worker thread and hands
 * them to the listener on the UI thread.
 */
final class HttpInfoTask extends InfoTask<String, TrackTags> {
    private final TrackTagsListener listener;

    HttpInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // The file could not be reached or decoded: no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTagsLoaded(tags);
    }
}
