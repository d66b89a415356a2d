// Stand-in for Fabric's concurrency AsyncTask: runs doInBackground off the main thread and
// onPostExecute on it, by delegating to android.os.AsyncTask.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> {

    private final android.os.AsyncTask<Params, Progress, Result> mTask =
            new android.os.AsyncTask<Params, Progress, Result>() {
                @Override
                protected Result doInBackground(Params... params) {
                    return AsyncTask.this.doInBackground(params);
                }

                @Override
                protected void onPostExecute(Result result) {
                    AsyncTask.this.onPostExecute(result);
                }
            };

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        mTask.execute(params);
        return this;
    }
}
