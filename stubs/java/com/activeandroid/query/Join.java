// Stand-in for ActiveAndroid's Join: a JOIN of a model table, completed by its ON clause.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Join {
    private final From mFrom;
    private final String mKind;
    private final Class<? extends Model> mTable;

    Join(From from, String kind, Class<? extends Model> table) {
        mFrom = from;
        mKind = kind;
        mTable = table;
    }

    public From on(String on) {
        mFrom.addJoin(mKind, mTable, on);
        return mFrom;
    }
}
