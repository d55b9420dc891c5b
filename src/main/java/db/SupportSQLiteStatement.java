package db;

/**
 * A compiled SQL statement.
 */

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    /**
     * Returns the row ID of the inserted row. executeUpdateDelete returns the number of affected
     * rows.
     */
    long executeInsert();

    int executeUpdateDelete();

}
