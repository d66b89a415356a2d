// Stand-in for ActiveAndroid's table metadata: the table and columns of a Model class, read from
// its @Table and @Column annotations, and the mapping of its fields to and from rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> sInfos = new ConcurrentHashMap<>();

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumns = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mName = table != null ? table.name() : type.getSimpleName();

        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                mFields.add(field);
                mColumns.add(column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    // The metadata of a model class, its table created if it does not exist yet.
    public static TableInfo get(Class<? extends Model> type) {
        TableInfo info = of(type);
        ActiveAndroid.ensureTable(info);
        return info;
    }

    static TableInfo of(Class<? extends Model> type) {
        TableInfo info = sInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sInfos.put(type, info);
        }
        return info;
    }

    public String getName() {
        return mName;
    }

    @SuppressWarnings("unchecked")
    List<Class<? extends Model>> getReferencedTypes() {
        List<Class<? extends Model>> types = new ArrayList<>();
        for (Field field : mFields) {
            if (Model.class.isAssignableFrom(field.getType())) {
                types.add((Class<? extends Model>) field.getType());
            }
        }
        return types;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(mColumns.get(i)).append(' ').append(sqlType(field.getType()));
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(field.getType())) {
                @SuppressWarnings("unchecked")
                Class<? extends Model> referenced = (Class<? extends Model>) field.getType();
                sql.append(" REFERENCES ").append(of(referenced).getName()).append('(').append(ID).append(')')
                        .append(" ON DELETE ").append(column.onDelete().name().replace('_', ' '));
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || type == Date.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                Object value = ActiveAndroid.toSqlArg(mFields.get(i).get(model));
                String column = mColumns.get(i);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else if (value instanceof byte[]) {
                    values.put(column, (byte[]) value);
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    // Builds the model of the cursor's current row; a Model-typed column is loaded as the model it
    // refers to. The cache (table and id to model) makes each row load once per query.
    public Model fromCursor(Cursor cursor, Map<String, Model> cache) {
        // The cache handed in here lasts for one query only, so the same row read by two queries
        // gives two separate objects; ActiveAndroid keeps one global cache of loaded models that
        // is shared across queries.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        String key = mName + '#' + id;
        Model cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        Model model = newInstance();
        model.setId(id);
        cache.put(key, model);
        try {
            for (int i = 0; i < mFields.size(); i++) {
                int index = cursor.getColumnIndex(mColumns.get(i));
                if (index >= 0) {
                    mFields.get(i).set(model, readValue(cursor, index, mFields.get(i).getType(), cache));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return model;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int index, Class<?> type, Map<String, Model> cache) {
        boolean isNull = cursor.isNull(index);
        if (type == int.class) {
            return cursor.getInt(index);
        } else if (type == long.class) {
            return cursor.getLong(index);
        } else if (type == short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (isNull) {
            return null;
        } else if (type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == Long.class) {
            return cursor.getLong(index);
        } else if (type == Short.class) {
            return cursor.getShort(index);
        } else if (type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type.isEnum()) {
            try {
                return Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else if (Model.class.isAssignableFrom(type)) {
            return loadById((Class<? extends Model>) type, cursor.getLong(index), cache);
        }
        return cursor.getString(index);
    }

    static Model loadById(Class<? extends Model> type, long id, Map<String, Model> cache) {
        TableInfo info = get(type);
        Model cached = cache.get(info.mName + '#' + id);
        if (cached != null) {
            return cached;
        }
        Cursor cursor = ActiveAndroid.rawQuery("SELECT * FROM " + info.mName + " WHERE " + ID + " = ?", id);
        try {
            return cursor.moveToFirst() ? info.fromCursor(cursor, cache) : null;
        } finally {
            cursor.close();
        }
    }

    private Model newInstance() {
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + mType.getName()
                    + ": a model needs a constructor without arguments", e);
        }
    }
}
