package com.garbevik.thecranberries;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info. The screens hold it only to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
