package com.cynelor.laguamysearch;

/**
 * Receives a file's or an asset's tags on the UI thread; null when none could be read.
 */
interface TrackTagsListener {
    void onTagsLoaded(TrackTags tags);
}
