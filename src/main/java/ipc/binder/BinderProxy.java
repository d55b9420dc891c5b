/*
 * Client-side base for Binder calls: a subclass builds a request with newParcel, which writes the
 * interface token first, adds its arguments, then sends it with transactForResult or
 * transactOneway. Both send methods recycle the request parcel, so the caller must not touch it
 * afterwards.
 */
package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * A flag of 0 makes the call wait for the reply, and readException rethrows any exception the
     * remote side wrote there.
     */
    protected final void transactForResult(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int code, Parcel data) {
        try {
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is needed and the call returns
                // without waiting.
                binder.transact(code, data, null, 1);
            } finally {
                data.recycle();
            }
        } catch (RemoteException e) {
            // rethrown unchecked, without declaring it
            throw sneakyThrow(e);
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel newParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
