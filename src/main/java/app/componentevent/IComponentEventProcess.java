/*
 * Defines the binder interface the widget app uses to report component and activity events to the
 * launcher. The Stub unpacks incoming transactions on the launcher side, and the Proxy packs calls
 * on the app side. Each call has a transaction code; the Proxy writes the interface token and the
 * arguments in a fixed order, and onTransact reads them back in exactly that order before calling
 * the abstract method. The five component calls are two-way and wait for a reply header, which
 * ProxyCalls.call reads. The eight activity reports go through activityEvent as one-way
 * transactions with no reply. registerCallback hands the launcher the app's IEventCallback binder,
 * which opens the reverse channel.
 */
package app.componentevent;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The launcher's component service as the widget app calls it (app to launcher), written by hand in the
 * layout aidl would give it: Stub (launcher side), asInterface and a Proxy (app side).
 */
public interface IComponentEventProcess extends IInterface {

    /**
     * Sends the app's callback binder together with the app's package name. A null callback
     * travels as a null binder, and Stub.asInterface turns that back into null on the launcher
     * side.
     */
    void registerCallback(String packageName, IEventCallback callback) throws RemoteException;

    /**
     * The only call here that returns a value: the launcher's answer travels back as an int after
     * the exception header, 1 for true and 0 for false.
     */
    boolean checkComponentEvent(int requestCode, ComponentName activity, int widgetId, ComponentName provider)
            throws RemoteException;

    void onComponentEventWithExtras(int action, int widgetId, ComponentName provider, Bundle extras)
            throws RemoteException;

    void onComponentAddedWithExtras(ComponentName activity, int windowId, ComponentName provider, Bundle extras)
            throws RemoteException;

    void onComponentChanged(int windowId, ComponentName provider, Bundle extras) throws RemoteException;

    /**
     * From here on the reports share one argument layout (activity, widgetId, provider). The
     * caller does not wait for the launcher to handle them, and gets no result back from the
     * handler.
     */
    void onActivityCreate(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityStart(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityResume(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityPause(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityStop(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityDestroy(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityNewIntent(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    void onActivityShowWidget(ComponentName activity, int widgetId, ComponentName provider) throws RemoteException;

    /**
     * Launcher-side base class: the launcher subclasses it and implements the methods, and
     * incoming transactions reach them through onTransact.
     */
    abstract class Stub extends Binder implements IComponentEventProcess {
        /**
         * Token that ProxyCalls.start writes at the front of every request and that
         * enforceInterface checks in onTransact. Both processes must use the same string, or the
         * check rejects the call.
         */
        static final String DESCRIPTOR = "app.componentevent.IComponentEventProcess";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, and both processes must agree on
         * them. Inserting a code in the middle shifts every later one, and onTransact uses the
         * last code as its upper bound.
         */
        static final int TRANSACTION_registerCallback = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_checkComponentEvent = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onComponentEventWithExtras = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onComponentAddedWithExtras = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onComponentChanged = FIRST_CALL_TRANSACTION + 4;
        // the 8 activity reports share one signature and are sent one-way
        static final int TRANSACTION_onActivityCreate = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onActivityStart = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onActivityResume = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onActivityPause = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onActivityStop = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onActivityDestroy = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onActivityNewIntent = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onActivityShowWidget = FIRST_CALL_TRANSACTION + 12;

        /**
         * Registering this object under DESCRIPTOR is what lets asInterface find it through
         * queryLocalInterface when the caller and the launcher share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose Stub lives in this process gives that Stub
         * itself, so calls run directly without parcels. Any other binder is wrapped in a Proxy
         * that sends transactions.
         */
        public static IComponentEventProcess asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IComponentEventProcess) {
                return (IComponentEventProcess) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads the arguments in the order the Proxy wrote them. One read out of place
         * would shift every later read and hand wrong values to the method.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query carries no interface token, so it is answered before
            // enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 12 go to Binder's
            // own handling; for example, FIRST_CALL_TRANSACTION + 13 never reaches the switch.
            // This bound also lets the nested default branch stand for onActivityShowWidget alone.
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_onActivityShowWidget) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the request does not begin with DESCRIPTOR, so a parcel meant for
            // another interface is never read as arguments.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    // Java evaluates arguments left to right, so the string is read before the
                    // binder, matching the Proxy's write order.
                    registerCallback(data.readString(), IEventCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_checkComponentEvent: {
                    int requestCode = data.readInt();
                    ComponentName activity = data.readTypedObject(ComponentName.CREATOR);
                    int widgetId = data.readInt();
                    // The provider is read inside the call, after requestCode, activity and
                    // widgetId, which keeps the Proxy's order.
                    boolean allowed = checkComponentEvent(requestCode, activity, widgetId,
                            data.readTypedObject(ComponentName.CREATOR));
                    reply.writeNoException();
                    // Written after the exception header, which is where the Proxy's readInt
                    // expects it.
                    reply.writeInt(allowed ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onComponentEventWithExtras: {
                    int action = data.readInt();
                    int widgetId = data.readInt();
                    ComponentName provider = data.readTypedObject(ComponentName.CREATOR);
                    onComponentEventWithExtras(action, widgetId, provider, data.readTypedObject(Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComponentAddedWithExtras: {
                    ComponentName activity = data.readTypedObject(ComponentName.CREATOR);
                    int windowId = data.readInt();
                    ComponentName provider = data.readTypedObject(ComponentName.CREATOR);
                    onComponentAddedWithExtras(activity, windowId, provider, data.readTypedObject(Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComponentChanged: {
                    int windowId = data.readInt();
                    ComponentName provider = data.readTypedObject(ComponentName.CREATOR);
                    onComponentChanged(windowId, provider, data.readTypedObject(Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                // Codes FIRST_CALL_TRANSACTION + 5 to + 12 all land here. Their arguments share
                // one layout, so they are read once and then dispatched. No reply is written, to
                // match the one-way send in activityEvent.
                default: {
                    ComponentName activity = data.readTypedObject(ComponentName.CREATOR);
                    int widgetId = data.readInt();
                    ComponentName provider = data.readTypedObject(ComponentName.CREATOR);
                    switch (code) {
                        case TRANSACTION_onActivityCreate:
                            onActivityCreate(activity, widgetId, provider);
                            break;
                        case TRANSACTION_onActivityStart:
                            onActivityStart(activity, widgetId, provider);
                            break;
                        case TRANSACTION_onActivityResume:
                            onActivityResume(activity, widgetId, provider);
                            break;
                        case TRANSACTION_onActivityPause:
                            onActivityPause(activity, widgetId, provider);
                            break;
                        case TRANSACTION_onActivityStop:
                            onActivityStop(activity, widgetId, provider);
                            break;
                        case TRANSACTION_onActivityDestroy:
                            onActivityDestroy(activity, widgetId, provider);
                            break;
                        case TRANSACTION_onActivityNewIntent:
                            onActivityNewIntent(activity, widgetId, provider);
                            break;
                        // Only onActivityShowWidget can reach this branch, because the range check
                        // caps the code at TRANSACTION_onActivityShowWidget.
                        default:
                            onActivityShowWidget(activity, widgetId, provider);
                            break;
                    }
                    return true;
                }
            }
        }

        /**
         * App-side sender for a launcher binder in another process; it holds only the remote
         * binder.
         */
        static final class Proxy implements IComponentEventProcess {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on forwards the launcher's own
                // binder.
                return remote;
            }

            /**
             * Two-way send. ProxyCalls.call recycles data, waits for the reply, reads its
             * exception header (so a reported remote exception is rethrown here) and returns the
             * reply, which the caller must recycle.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                return ProxyCalls.call(remote, code, data);
            }

            /**
             * Every request starts with DESCRIPTOR so that the Stub's enforceInterface accepts it.
             */
            private static Parcel start() {
                return ProxyCalls.start(DESCRIPTOR);
            }

            @Override
            public void registerCallback(String packageName, IEventCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                // Checks for null before calling asBinder, so a missing callback is sent as a null
                // binder.
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                // This reply holds only the exception header, which call has already read, so it
                // is recycled at once.
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public boolean checkComponentEvent(int requestCode, ComponentName activity, int widgetId,
                    ComponentName provider) throws RemoteException {
                Parcel data = start();
                data.writeInt(requestCode);
                data.writeTypedObject(activity, 0);
                data.writeInt(widgetId);
                data.writeTypedObject(provider, 0);
                Parcel reply = call(TRANSACTION_checkComponentEvent, data);
                // Any nonzero int counts as true; for example, a reply of 1 gives true and 0 gives
                // false.
                boolean allowed = reply.readInt() != 0;
                reply.recycle();
                return allowed;
            }

            @Override
            public void onComponentEventWithExtras(int action, int widgetId, ComponentName provider, Bundle extras)
                    throws RemoteException {
                Parcel data = start();
                data.writeInt(action);
                data.writeInt(widgetId);
                data.writeTypedObject(provider, 0);
                // Typed writes put a presence marker before each object, so a null provider or
                // null extras arrive on the launcher as null.
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_onComponentEventWithExtras, data).recycle();
            }

            @Override
            public void onComponentAddedWithExtras(ComponentName activity, int windowId, ComponentName provider,
                    Bundle extras) throws RemoteException {
                Parcel data = start();
                data.writeTypedObject(activity, 0);
                data.writeInt(windowId);
                data.writeTypedObject(provider, 0);
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_onComponentAddedWithExtras, data).recycle();
            }

            @Override
            public void onComponentChanged(int windowId, ComponentName provider, Bundle extras)
                    throws RemoteException {
                Parcel data = start();
                data.writeInt(windowId);
                data.writeTypedObject(provider, 0);
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_onComponentChanged, data).recycle();
            }

            /**
             * Shared sender for the eight activity reports. It writes activity, widgetId and
             * provider, the layout that the Stub's default branch reads. FLAG_ONEWAY with no reply
             * parcel makes the call return without waiting for the launcher. The finally block
             * recycles the request even when transact throws.
             */
            private void activityEvent(int code, ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                Parcel data = start();
                try {
                    data.writeTypedObject(activity, 0);
                    data.writeInt(widgetId);
                    data.writeTypedObject(provider, 0);
                    remote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onActivityCreate(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                // Each report differs only in its transaction code, which selects the handler in
                // the Stub's nested switch.
                activityEvent(TRANSACTION_onActivityCreate, activity, widgetId, provider);
            }

            @Override
            public void onActivityStart(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                activityEvent(TRANSACTION_onActivityStart, activity, widgetId, provider);
            }

            @Override
            public void onActivityResume(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                activityEvent(TRANSACTION_onActivityResume, activity, widgetId, provider);
            }

            @Override
            public void onActivityPause(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                activityEvent(TRANSACTION_onActivityPause, activity, widgetId, provider);
            }

            @Override
            public void onActivityStop(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                activityEvent(TRANSACTION_onActivityStop, activity, widgetId, provider);
            }

            @Override
            public void onActivityDestroy(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                activityEvent(TRANSACTION_onActivityDestroy, activity, widgetId, provider);
            }

            @Override
            public void onActivityNewIntent(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                activityEvent(TRANSACTION_onActivityNewIntent, activity, widgetId, provider);
            }

            @Override
            public void onActivityShowWidget(ComponentName activity, int widgetId, ComponentName provider)
                    throws RemoteException {
                activityEvent(TRANSACTION_onActivityShowWidget, activity, widgetId, provider);
            }
        }
    }
}
