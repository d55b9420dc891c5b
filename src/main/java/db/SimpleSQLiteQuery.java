package db;

/**
 * An easy to use SimpleSQLiteQuery that accepts query and bind args.
 *
 */

public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    /**
     * A null bindArgs is allowed and means the query has no parameters.
     */
    private final String sql;
    private final Object[] bindArgs;
    /**
     * Simple constructor that accepts the sql for the query.
     *
     * @param sql The SQL query.
     */
    public SimpleSQLiteQuery(String sql) {
        this(sql, null);
    }

    /**
     * Constructor that accepts the SQL for the query and the bind arguments.
     *
     * @param query    The SQL query.
     * @param bindArgs The bind arguments for the query.
     */
    public SimpleSQLiteQuery(String query, Object[] bindArgs) {
        this.sql = query;
        this.bindArgs = bindArgs;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        bindAll(statement, bindArgs);
    }

    /**
     * Maps each Java value to the matching typed bind call. Float and Double widen to double;
     * Long, Integer, Short and Byte widen to long. Any other type throws IllegalArgumentException,
     * and that includes Character.
     */
    private static void bindArgument(SupportSQLiteProgram stmt, int index, Object arg) {
        if (arg == null) {
            stmt.bindNull(index);
        } else if (arg instanceof byte[]) {
            stmt.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            stmt.bindDouble(index, (Float) arg);
        } else if (arg instanceof Double) {
            stmt.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            stmt.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            stmt.bindLong(index, (Integer) arg);
        } else if (arg instanceof Short) {
            stmt.bindLong(index, (Short) arg);
        } else if (arg instanceof Byte) {
            stmt.bindLong(index, (Byte) arg);
        } else if (arg instanceof String) {
            stmt.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            Boolean bool = (Boolean) arg;
            // SQLite has no boolean storage class, so a Boolean binds as the integer 1 or 0.
            stmt.bindLong(index, bool ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte,"
                    + " string");
        }
    }

    /**
     * SQL parameters are 1-based, so bindArgs[0] binds at index 1. A null array and an empty array
     * both bind nothing.
     */
    public static void bindAll(final SupportSQLiteProgram stmt, final Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }
        final int count = bindArgs.length;
        for (int i = 0; i < count; i++) {
            final Object arg = bindArgs[i];
            bindArgument(stmt, i + 1, arg);
        }
    }
}
