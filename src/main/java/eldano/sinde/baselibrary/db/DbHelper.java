/*
 * Maps annotated model classes onto tables of one SQLite database file. register builds a CREATE
 * TABLE from a class's @DbField fields, insert turns a model's field values into a row, and query
 * runs a DbQuery and rebuilds models from the cursor, matching columns to fields by name. All
 * three use fields() for the column list and tableName() for the table, so writing and reading
 * follow the same reflection rules. A class's table must have been created with register before
 * its rows are inserted or queried.
 */
package eldano.sinde.baselibrary.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite database at a file path. Tables and rows come from model classes: the class's DbTable
 * names the table and its DbField fields are the columns.
 */
public class DbHelper {
    /**
     * The one connection every method uses, opened in the constructor.
     */
    private final SQLiteDatabase database;

    public DbHelper(String path) {
        File parent = new File(path).getParentFile();
        // Missing parent directories are created first, so the database can be opened at a path
        // inside a directory that does not exist yet; a bare file name has no parent and skips
        // this step.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        database = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    /**
     * Creates the model's table if it does not exist yet.
     */
    public void register(Class<?> modelClass) {
        // Columns follow the order of fields(), with the class's own fields before its
        // superclass's. For example, @DbTable(table = "user") with int id and String name gives
        // CREATE TABLE IF NOT EXISTS user (id INTEGER, name TEXT). An existing table is left
        // unchanged, so fields added to the class later get no column.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(modelClass)).append(" (");
        List<Field> fields = fields(modelClass);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(field.getName()).append(' ').append(columnType(field.getType()));
        }
        sql.append(')');
        database.execSQL(sql.toString());
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insert(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(model.getClass())) {
                Object value = field.get(model);
                String name = field.getName();
                if (value == null) {
                    // A null field becomes SQL NULL, which readRow skips, leaving the field at its
                    // constructed value.
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    // Booleans go into the INTEGER column that columnType gives them, as 1 or 0;
                    // readRow reads any non-zero value back as true.
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    // Every other type, String included, is stored as its toString() text.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            // fields() has already made each field accessible, so an access failure here is
            // wrapped in an unchecked exception.
            throw new IllegalStateException(e);
        }
        // SQLiteDatabase.insert reports a failed insert, such as a constraint violation, as -1
        // instead of throwing.
        return database.insert(tableName(model.getClass()), null, values);
    }

    public <T> List<T> query(DbQuery<T> query) {
        List<T> result = new ArrayList<>();
        List<Field> fields = fields(query.modelClass);
        // A null column list selects every column. Selection, arguments, order and limit are null
        // when the DbQuery did not set them, which leaves those clauses out.
        Cursor cursor = database.query(tableName(query.modelClass), null, query.selection(),
                query.selectionArgs(), null, null, query.orderBy(), query.limit());
        try {
            while (cursor.moveToNext()) {
                result.add(readRow(cursor, query.modelClass, fields));
            }
        } finally {
            // Closed in finally, so the cursor is released even when readRow throws.
            cursor.close();
        }
        return result;
    }

    /**
     * The first row of the query, or null when there is none.
     */
    public <T> T queryFirst(DbQuery<T> query) {
        // limit(1) is set on the caller's DbQuery object itself, so that query keeps the limit
        // afterwards.
        List<T> rows = query(query.limit(1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void execute(String sql, Object... args) {
        database.execSQL(sql, args);
    }

    private static <T> T readRow(Cursor cursor, Class<T> modelClass, List<Field> fields) {
        try {
            // Each row needs a no-argument constructor, which may have any visibility; a missing
            // or throwing constructor ends in IllegalStateException naming the class.
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (Field field : fields) {
                int index = cursor.getColumnIndex(field.getName());
                // A column missing from the result, or holding NULL, leaves the field as the
                // constructor set it.
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else {
                    field.set(model, cursor.getString(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        }
    }

    private static String tableName(Class<?> modelClass) {
        DbTable table = modelClass.getAnnotation(DbTable.class);
        if (table == null) {
            // register, insert and query all pass through here, so a class without @DbTable fails
            // before any SQL runs.
            throw new IllegalArgumentException(modelClass.getName() + " has no @DbTable");
        }
        return table.table();
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up to, but not including, Object, so @DbField fields inherited from
        // superclasses become columns too; static fields are skipped.
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(DbField.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String columnType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        // Any type other than the integer, boolean and floating types maps to TEXT, matching
        // insert's toString fallback.
        return "TEXT";
    }
}
