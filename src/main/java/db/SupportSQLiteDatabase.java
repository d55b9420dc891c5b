package db;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

/**
 * Abstraction over an SQLite database.
 */

public interface SupportSQLiteDatabase extends Closeable {

    SupportSQLiteStatement compileStatement(String sql);

    /**
     * Pair each call with endTransaction. The work commits only if setTransactionSuccessful ran
     * before endTransaction.
     */
    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    Cursor query(SupportSQLiteQuery query);

    Cursor rawQuery(String query);

    /**
     * The signal lets a caller cancel a long-running query.
     */
    Cursor queryWithCancel(
            SupportSQLiteQuery query, CancellationSignal signal);

    public void execSQL(String sql);

    public void execSQLWithArgs(String sql, Object[] bindArgs);


    String getPath();

    /**
     * @return <code>true</code> if the database is opened.
     */
    boolean isOpen();

    /**
     * @return a list of attached databases.
     */
    List getAttachedDbs();
}
