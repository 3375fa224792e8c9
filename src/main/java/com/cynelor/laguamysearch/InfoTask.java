package com.cynelor.laguamysearch;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches. The activity keeps the running one and stops it with
 * cancel(true): a cancelled task reports to no listener, as AsyncTask skips onPostExecute once
 * it is cancelled, and the subclasses report only from there.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
