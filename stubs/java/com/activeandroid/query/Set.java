// Stand-in for ActiveAndroid's Set: the SET and WHERE clauses of an UPDATE, run by execute().
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mTable;
    private final String mSet;
    private final Object[] mSetArgs;
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];

    Set(Class<? extends Model> table, String set, Object[] args) {
        mTable = table;
        mSet = set;
        mSetArgs = args;
    }

    public Set where(String where, Object... args) {
        mWhere = where;
        mWhereArgs = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + TableInfo.get(mTable).getName() + " SET " + mSet
                + (mWhere != null ? " WHERE " + mWhere : "");
        List<Object> args = new ArrayList<>(Arrays.asList(mSetArgs));
        args.addAll(Arrays.asList(mWhereArgs));
        ActiveAndroid.execSQL(sql, args.toArray());
    }
}
