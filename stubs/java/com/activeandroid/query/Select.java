// Stand-in for ActiveAndroid's Select: starts a SELECT of model rows (all columns of the
// FROM table unless other columns are given).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String[] mColumns;

    public Select(String... columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, mColumns, false);
    }
}
