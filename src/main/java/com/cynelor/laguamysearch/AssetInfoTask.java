package com.cynelor.laguamysearch;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags with MediaMetadataRetriever on a worker thread and hands them to the
 * listener on the UI thread. The asset's descriptor is closed when read.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackTagsListener listener;

    AssetInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // The decoder could not open the file: no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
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
