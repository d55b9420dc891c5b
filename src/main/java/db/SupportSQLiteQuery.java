package db;

/**
 * An SQL query with its bind arguments.
 */

public interface SupportSQLiteQuery {
    String getSql();

    /**
     * Binds this query's arguments to the given program.
     */
    void bindTo(SupportSQLiteProgram statement);
}
