// Stand-in for ActiveAndroid's Delete: starts a DELETE of the rows of a model table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, null, true);
    }
}
