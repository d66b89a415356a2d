// Stand-in for ActiveAndroid's Model: a small ORM over android.database.sqlite. A model is a row of
// the table its @Table names, keyed by the column "Id"; its @Column fields are the other columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Model {
    private static final String TAG = "Model";

    private static final Map<Class<?>, List<DataSetObserver>> sObservers = new ConcurrentHashMap<>();

    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        return save(true);
    }

    // Inserts the row, or updates it when the model has an id; notifies the class's observers if asked.
    public final Long save(boolean notify) {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        try {
            int updated = 0;
            if (mId != null) {
                updated = db.update(info.getName(), values, TableInfo.ID + " = ?", new String[]{mId.toString()});
            }
            // When an update with an id changes no row, this stub inserts the row under that id.
            // ActiveAndroid's save only updates once a model has an id.
            if (updated == 0) {
                if (mId != null) {
                    values.put(TableInfo.ID, mId);
                }
                mId = db.insertOrThrow(info.getName(), null, values);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot save " + getClass().getSimpleName(), e);
        }
        if (notify) {
            notifyChanged(getClass());
        }
        return mId;
    }

    public final void delete() {
        delete(true);
    }

    public final void delete(boolean notify) {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.get(getClass());
        ActiveAndroid.getDatabase().delete(info.getName(), TableInfo.ID + " = ?", new String[]{mId.toString()});
        if (notify) {
            notifyChanged(getClass());
        }
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return type.cast(TableInfo.loadById(type, id, new HashMap<String, Model>()));
    }

    // Observers of a model class hear onChanged() on the thread that calls notifyChanged.
    public static void registerDataSetObserver(Class<? extends Model> type, DataSetObserver observer) {
        List<DataSetObserver> observers = sObservers.get(type);
        if (observers == null) {
            synchronized (sObservers) {
                observers = sObservers.get(type);
                if (observers == null) {
                    observers = new CopyOnWriteArrayList<>();
                    sObservers.put(type, observers);
                }
            }
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void unregisterDataSetObserver(Class<? extends Model> type, DataSetObserver observer) {
        List<DataSetObserver> observers = sObservers.get(type);
        if (observers != null) {
            observers.remove(observer);
        }
    }

    public static void notifyChanged(Class<? extends Model> type) {
        List<DataSetObserver> observers = sObservers.get(type);
        if (observers != null) {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }

    static void clearObservers() {
        sObservers.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Long otherId = ((Model) o).mId;
        return mId != null && mId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return mId != null ? 31 * getClass().getName().hashCode() + mId.hashCode() : System.identityHashCode(this);
    }
}
