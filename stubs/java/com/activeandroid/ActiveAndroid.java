// Stand-in for ActiveAndroid's entry point: opens the SQLite database, creates the model tables
// (those listed in the manifest meta-data AA_MODELS at start, any other on first use) and runs SQL.
// The database file is the meta-data AA_DB_NAME, else "Application.db".
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static final String TAG = "ActiveAndroid";
    private static final String DEFAULT_DATABASE_NAME = "Application.db";
    private static final String DATABASE_NAME_META_DATA = "AA_DB_NAME";
    private static final String MODELS_META_DATA = "AA_MODELS";

    private static SQLiteOpenHelper sHelper;
    private static Set<String> sCreatedTables = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (sHelper != null) {
            try {
                sHelper.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "close", e);
            }
        }
        sCreatedTables = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        Model.clearObservers();
        Bundle metaData = readMetaData(context);
        String databaseName = metaData.getString(DATABASE_NAME_META_DATA, DEFAULT_DATABASE_NAME);
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), databaseName, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // The version is fixed at 1 and onUpgrade does nothing in this stub. ActiveAndroid's
            // own helper runs the app's migration scripts on upgrade.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Only the models named in AA_MODELS get their tables here; any other table is made on
        // first use. ActiveAndroid instead creates the tables of all its models when the database
        // is first created.
        for (Class<? extends Model> type : readModels(context, metaData.getString(MODELS_META_DATA))) {
            TableInfo.get(type);
        }
    }

    public static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper helper = sHelper;
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static void execSQL(String sql, Object... args) {
        Object[] bindArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            bindArgs[i] = toSqlArg(args[i]);
        }
        getDatabase().execSQL(sql, bindArgs);
    }

    // Runs a query, binding each argument with its SQLite type (integer, real, text, blob or null).
    public static Cursor rawQuery(String sql, Object... args) {
        final Object[] bindArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            bindArgs[i] = toSqlArg(args[i]);
        }
        return getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < bindArgs.length; i++) {
                    Object arg = bindArgs[i];
                    if (arg == null) {
                        query.bindNull(i + 1);
                    } else if (arg instanceof Long) {
                        query.bindLong(i + 1, (Long) arg);
                    } else if (arg instanceof Double) {
                        query.bindDouble(i + 1, (Double) arg);
                    } else if (arg instanceof byte[]) {
                        query.bindBlob(i + 1, (byte[]) arg);
                    } else {
                        query.bindString(i + 1, arg.toString());
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    // The value that stands for a Java value in SQL: a model by its id, an enum by its name,
    // a date by its milliseconds, a boolean by 1 or 0.
    public static Object toSqlArg(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    // Creates the table of a model (and first those of the models it refers to) unless done already;
    // under initialize's lock, so that the tables it counts as made are those of its database.
    static synchronized void ensureTable(TableInfo info) {
        if (!sCreatedTables.contains(info.getName())) {
            createTable(info, new HashSet<String>());
        }
    }

    private static void createTable(TableInfo info, Set<String> visiting) {
        if (sCreatedTables.contains(info.getName()) || !visiting.add(info.getName())) {
            return;
        }
        for (Class<? extends Model> referenced : info.getReferencedTypes()) {
            createTable(TableInfo.of(referenced), visiting);
        }
        getDatabase().execSQL(info.getCreateSql());
        sCreatedTables.add(info.getName());
    }

    private static Bundle readMetaData(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "readMetaData", e);
        }
        return new Bundle();
    }

    // The model classes named (comma-separated, fully qualified) in the meta-data AA_MODELS.
    @SuppressWarnings("unchecked")
    private static Set<Class<? extends Model>> readModels(Context context, String names) {
        Set<Class<? extends Model>> models = new HashSet<>();
        if (names == null) {
            return models;
        }
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                Class<?> type = Class.forName(name, true, context.getClassLoader());
                if (Model.class.isAssignableFrom(type)) {
                    models.add((Class<? extends Model>) type);
                } else {
                    Log.w(TAG, name + " is not a Model");
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "Model class not found: " + name);
            }
        }
        return models;
    }
}
