/*
 * In-process test of BinderStub and BinderProxy. Proxy writes one string into a parcel from
 * newParcel and sends it, either waiting for a result or one-way. Stub records the code and the
 * string it reads. A proxy built with a descriptor other than the stub's must get a
 * SecurityException, with nothing recorded.
 */
package ipc.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    private static final String DESCRIPTOR = "ipc.binder.Test";

    /** Records the code and first string argument of each transaction. */
    private static class Stub extends BinderStub {
        final List<String> seen = new ArrayList<>();

        Stub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
            // Reads only the first string in the data, which is the one Proxy.call writes.
            seen.add(code + ":" + data.readString());
            return true;
        }
    }

    private static class Proxy extends BinderProxy {
        Proxy(Stub stub, String descriptor) {
            super(stub, descriptor);
        }

        void call(int code, String arg, boolean oneway) throws RemoteException {
            // The refusal test shows that the descriptor passed to the proxy decides whether the
            // stub accepts this parcel.
            Parcel data = newParcel();
            data.writeString(arg);
            if (oneway) {
                transactOneway(code, data);
            } else {
                transactForResult(code, data);
            }
        }
    }

    @Test
    public void transactionsReachTheStubWithTheirCode() throws RemoteException {
        Stub stub = new Stub();
        Proxy proxy = new Proxy(stub, DESCRIPTOR);
        proxy.call(5, "result", false);
        proxy.call(6, "oneway", true);
        // Both calls, the one-way one included, have reached the stub in order by the time call
        // returns.
        assertEquals(List.of("5:result", "6:oneway"), stub.seen);
    }

    @Test
    public void aWrongInterfaceTokenIsRefused() {
        Stub stub = new Stub();
        Proxy proxy = new Proxy(stub, "other");
        assertThrows(SecurityException.class, () -> proxy.call(5, "x", false));
        // The empty list shows the refusal happens before handleTransaction runs.
        assertEquals(List.of(), stub.seen);
    }
}
