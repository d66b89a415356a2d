// Stand-in for ActiveAndroid's ModelLoader: a support-library AsyncTaskLoader that runs a query
// and loads it again whenever the query's model class is notified (Model.notifyChanged).
package com.activeandroid;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.activeandroid.query.From;

import java.util.List;

public class ModelLoader<T extends Model> extends AsyncTaskLoader<List<T>> {
    private final From mFrom;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private List<T> mData;
    private DataSetObserver mObserver;

    public ModelLoader(Context context, From from) {
        super(context);
        mFrom = from;
    }

    @Override
    public List<T> loadInBackground() {
        return mFrom.execute();
    }

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mObserver == null) {
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isReset()) {
                                onContentChanged();
                            }
                        }
                    });
                }
            };
            Model.registerDataSetObserver(mFrom.getType(), mObserver);
        }
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
        if (mObserver != null) {
            Model.unregisterDataSetObserver(mFrom.getType(), mObserver);
            mObserver = null;
        }
    }
}
