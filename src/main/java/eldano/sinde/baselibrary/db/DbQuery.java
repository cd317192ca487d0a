package eldano.sinde.baselibrary.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on one model's table: conditions joined with AND, each value passed as a "?" parameter,
 * an optional order and limit. Field names and operators are written into the SQL as given.
 */
public class DbQuery<T> {
    final Class<T> modelClass;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String orderBy;
    private String limit;

    private DbQuery(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    public static <T> DbQuery<T> from(Class<T> modelClass) {
        return new DbQuery<>(modelClass);
    }

    /**
     * Starts the conditions with "field op ?".
     */
    public DbQuery<T> where(String field, String op, Object value) {
        selection.setLength(0);
        args.clear();
        return and(field, op, value);
    }

    public DbQuery<T> and(String field, String op, Object value) {
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append(field).append(' ').append(op).append(" ?");
        args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    public DbQuery<T> orderBy(String field, boolean desc) {
        orderBy = field + (desc ? " DESC" : " ASC");
        return this;
    }

    public DbQuery<T> limit(int count) {
        limit = String.valueOf(count);
        return this;
    }

    String selection() {
        return selection.length() == 0 ? null : selection.toString();
    }

    String[] selectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    String orderBy() {
        return orderBy;
    }

    String limit() {
        return limit;
    }
}
