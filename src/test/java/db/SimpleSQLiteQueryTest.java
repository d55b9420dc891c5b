/*
 * The test passes arguments of every supported Java type to SimpleSQLiteQuery.bindTo and records
 * each bind call a SupportSQLiteProgram receives. Argument i is bound at index i + 1. A type
 * outside that set makes bindTo throw.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SimpleSQLiteQueryTest {

    /** Records each bind call as "index:kind:value". */
    private static class Recorder implements SupportSQLiteProgram {
        final List<String> binds = new ArrayList<>();

        public void bindLong(int index, long value) { binds.add(index + ":long:" + value); }
        /**
         * Only the length is recorded, since an array's toString gives an identity string and not
         * its contents.
         */
        public void bindBlob(int index, byte[] value) { binds.add(index + ":blob:" + value.length); }
        public void bindNull(int index) { binds.add(index + ":null"); }
        public void bindDouble(int index, double value) { binds.add(index + ":double:" + value); }
        public void bindString(int index, String value) { binds.add(index + ":string:" + value); }
        public void close() { }
    }

    @Test
    public void bindsEachArgumentAtItsIndexByType() {
        Recorder stmt = new Recorder();
        Object[] args = {null, new byte[2], 1.5f, 2.5d, 3L, 4, (short) 5, (byte) 6, "s", true, false};
        SupportSQLiteQuery query = new SimpleSQLiteQuery("SELECT ?", args);
        query.bindTo(stmt);
        // float and double both go to bindDouble, while long, int, short and byte go to bindLong.
        // A boolean binds as a long, 1 for true and 0 for false; null binds through bindNull.
        assertEquals(List.of("1:null", "2:blob:2", "3:double:1.5", "4:double:2.5", "5:long:3", "6:long:4",
                "7:long:5", "8:long:6", "9:string:s", "10:long:1", "11:long:0"), stmt.binds);
    }

    @Test
    public void refusesOtherTypes() {
        // 'c' boxes to a Character, which has no bind method and must be refused with
        // IllegalArgumentException.
        SupportSQLiteQuery query = new SimpleSQLiteQuery("SELECT ?", new Object[] {'c'});
        assertThrows(IllegalArgumentException.class, () -> query.bindTo(new Recorder()));
    }
}
