// Stand-in for ActiveAndroid's From: the FROM, JOIN, WHERE, GROUP BY and ORDER BY of a SELECT
// (execute() gives the models of the rows) or the FROM and WHERE of a DELETE (execute() runs it).
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class From {
    private final Class<? extends Model> mType;
    private final String[] mColumns;
    private final boolean mDelete;
    private final List<Class<? extends Model>> mJoinTypes = new ArrayList<>();
    private final List<String> mJoinKinds = new ArrayList<>();
    private final List<String> mJoinOns = new ArrayList<>();
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];
    private String mGroupBy;
    private String mOrderBy;

    From(Class<? extends Model> type, String[] columns, boolean delete) {
        mType = type;
        mColumns = columns;
        mDelete = delete;
    }

    // The model class whose rows this query gives.
    public Class<? extends Model> getType() {
        return mType;
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, "INNER JOIN", table);
    }

    void addJoin(String kind, Class<? extends Model> table, String on) {
        mJoinKinds.add(kind);
        mJoinTypes.add(table);
        mJoinOns.add(on);
    }

    // Sets the WHERE clause; a later call replaces the clause and its arguments.
    public From where(String where, Object... args) {
        mWhere = where;
        mWhereArgs = args;
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    // For a SELECT, the models of all rows (an empty list if none); for a DELETE, runs it and
    // gives an empty list.
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            ActiveAndroid.execSQL("DELETE FROM " + TableInfo.get(mType).getName()
                    + (mWhere != null ? " WHERE " + mWhere : ""), mWhereArgs);
            return new ArrayList<>();
        }
        return (List<T>) query(null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        List<Model> models = query(1);
        return models.isEmpty() ? null : (T) models.get(0);
    }

    private List<Model> query(Integer limit) {
        TableInfo info = TableInfo.get(mType);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (mColumns == null || mColumns.length == 0) {
            sql.append(info.getName()).append(".*");
        } else {
            for (int i = 0; i < mColumns.length; i++) {
                sql.append(i > 0 ? ", " : "").append(mColumns[i]);
            }
        }
        sql.append(" FROM ").append(info.getName());
        for (int i = 0; i < mJoinTypes.size(); i++) {
            sql.append(' ').append(mJoinKinds.get(i)).append(' ').append(TableInfo.get(mJoinTypes.get(i)).getName())
                    .append(" ON ").append(mJoinOns.get(i));
        }
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mGroupBy != null) {
            sql.append(" GROUP BY ").append(mGroupBy);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }

        List<Model> models = new ArrayList<>();
        Map<String, Model> cache = new HashMap<>();
        Cursor cursor = ActiveAndroid.rawQuery(sql.toString(), mWhereArgs);
        try {
            while (cursor.moveToNext()) {
                models.add(info.fromCursor(cursor, cache));
            }
        } finally {
            cursor.close();
        }
        return models;
    }
}
