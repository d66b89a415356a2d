/*
 * Holds each finished load until isWait returns false, polling it in a background task. It then
 * passes the data to the one-argument onLoadFinished on the main thread, which subclasses
 * override.
 */
package com.cynorio.ui.loader;

import android.os.AsyncTask;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public abstract class WaitingLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<T> {

    @Override
    public void onLoaderReset(Loader<T> loader) {
    }

    @Override
    public void onLoadFinished(final Loader<T> loader, final T data) {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                while (isWait()) ;
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                WaitingLoaderCallbacks.this.onLoadFinished(data);
            }
        }.execute();
    }

    public void onLoadFinished(final T data) {

    }

    public abstract boolean isWait();
}
