package app.componentevent;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** The transaction steps both hand-written binder proxies share (what aidl writes into each proxy). */
final class ProxyCalls {

    private ProxyCalls() {
    }

    /** A request parcel that starts with the interface token. */
    static Parcel start(String descriptor) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends the request and returns the reply, past its exception header; the request is recycled. */
    static Parcel call(IBinder remote, int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
