package db;

import java.io.Closeable;

/**
 * Binds values to the indexed parameters of an SQL program.
 */

public interface SupportSQLiteProgram extends Closeable {
    /**
     * Indexes are 1-based, matching the order used by SimpleSQLiteQuery.bindAll.
     */
    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);

    void bindNull(int index);

    void bindDouble(int index, double value);

    void bindString(int index, String value);
}
