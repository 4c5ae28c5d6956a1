/*
 * Binder stub that sends every incoming transaction to a native onTransact. dispatchTransact
 * exposes Binder's default onTransact, which the native override otherwise hides.
 */
package hooks;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements RemoteInterface {
    private static final String DESCRIPTOR = RemoteInterface.class.getName();

    public RemoteStub() {
        // Registers this object under the RemoteInterface class name, so queryLocalInterface with
        // that descriptor returns this object within the same process.
        attachInterface(this, DESCRIPTOR);
    }

    public boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public native boolean onTransact(int code, Parcel data, Parcel reply, int flags);

    @Override
    public IBinder asBinder() {
        // The stub is its own binder.
        return this;
    }

    public static native RemoteInterface a(IBinder binder);
}
