/*
 * Server-side counterpart of BinderProxy: the constructor registers the descriptor, and onTransact
 * checks each ordinary call's interface token before handing it to the subclass's
 * handleTransaction.
 */
package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are framework transactions that Binder handles itself;
        // only unhandled ones fall through.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Rejects requests whose token, written by newParcel, differs from this descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return handleTransaction(code, data, reply, flags);
    }

    protected abstract boolean handleTransaction(int code, Parcel data, Parcel reply, int flags);
}
