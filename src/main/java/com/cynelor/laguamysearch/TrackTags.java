package com.cynelor.laguamysearch;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a file or an asset.
 */
final class TrackTags {
    String artist;
    String album;
    String year;

    /** The tags of the retriever's data source, or null when it has none of them. */
    static TrackTags read(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (tags.artist == null && tags.album == null && tags.year == null) {
            return null;
        }
        return tags;
    }
}
