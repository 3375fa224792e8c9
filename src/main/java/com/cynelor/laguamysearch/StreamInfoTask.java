package com.cynelor.laguamysearch;

/**
 * Fetches a live stream's details from its server's status page on a worker thread and hands
 * them, or the failure, to the listener on the UI thread.
 */
final class StreamInfoTask extends InfoTask<String, TrackInfoFetcher> {
    private final TrackInfoFetcher.Listener listener;

    StreamInfoTask(TrackInfoFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoFetcher doInBackground(String... urls) {
        return new TrackInfoFetcher(urls[0]).fetch();
    }

    @Override
    protected void onPostExecute(TrackInfoFetcher fetcher) {
        fetcher.deliver(listener);
    }
}
