/*
 * Defines the reverse binder channel through which the launcher sends commands, colour and
 * activity changes, input events and extra data to the widget app, after the app has passed its
 * Stub through registerCallback. The Proxy, on the launcher side, writes the interface token and
 * the arguments in a fixed order, and the app-side Stub's onTransact reads them back in that order
 * before calling the abstract method. Every call goes through ProxyCalls.call, so each one is
 * two-way and waits for the app's reply. Void calls get back only an exception header;
 * getDeepShortcutData, onKeyEvent and onTouchEvent also return a value after it.
 */
package app.componentevent;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * The launcher's calls into the widget app (launcher to app), registered with
 * {@link IComponentEventProcess#registerCallback}. Written by hand in the layout aidl would give it.
 */
public interface IEventCallback extends IInterface {

    /**
     * Even void calls block the launcher's caller until the app's handler returns, because the
     * Proxy sends them as two-way transactions.
     */
    void onCommandToWidget(int type, int widgetId, Bundle extras) throws RemoteException;

    void onCommand(int widgetId, Bundle extras) throws RemoteException;

    void onWidgetColorChanged(int widgetId, String color, Bundle extras) throws RemoteException;

    void onWidgetActive(int widgetId, boolean active, int type, int category) throws RemoteException;

    /**
     * Returns strings from the app; a null list survives the trip as null.
     */
    List<String> getDeepShortcutData(int widgetId, ComponentName provider) throws RemoteException;

    /**
     * onKeyEvent and onTouchEvent report whether the app consumed the event; the answer travels in
     * the reply as an int, 1 or 0.
     */
    boolean onKeyEvent(ComponentName activity, int windowId, KeyEvent event) throws RemoteException;

    boolean onTouchEvent(ComponentName activity, int windowId, MotionEvent event) throws RemoteException;

    void setActivityVisible(int windowId, boolean visible) throws RemoteException;

    void requestCloseWindow(int windowId) throws RemoteException;

    void pushExtraData(Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IEventCallback {
        /**
         * Token that ProxyCalls.start writes and onTransact checks. It differs from the launcher
         * interface's token, so a parcel meant for one interface is rejected by the other.
         */
        static final String DESCRIPTOR = "app.componentevent.IEventCallback";
        /**
         * Consecutive codes that both processes must agree on; onTransact uses
         * TRANSACTION_pushExtraData as its upper bound.
         */
        static final int TRANSACTION_onCommandToWidget = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onCommand = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onWidgetColorChanged = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onWidgetActive = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getDeepShortcutData = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onKeyEvent = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onTouchEvent = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setActivityVisible = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_requestCloseWindow = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_pushExtraData = FIRST_CALL_TRANSACTION + 9;

        /**
         * Lets asInterface return this object directly when the launcher and the app share a
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder in this process gives its Stub, and any other binder is
         * wrapped in a Proxy.
         */
        public static IEventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEventCallback) {
                return (IEventCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Cases that return a value write their own reply and return. The others break out to the
         * shared writeNoException at the end, which gives the Proxy the empty exception header it
         * reads.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes fall back to Binder's handling. The bound also means the switch's
            // default only ever handles pushExtraData.
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_pushExtraData) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a request whose token is not DESCRIPTOR, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onCommandToWidget: {
                    int type = data.readInt();
                    int widgetId = data.readInt();
                    // Extras are read inside the call, after type and widgetId, which matches the
                    // Proxy's write order.
                    onCommandToWidget(type, widgetId, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_onCommand: {
                    int widgetId = data.readInt();
                    onCommand(widgetId, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_onWidgetColorChanged: {
                    int widgetId = data.readInt();
                    String color = data.readString();
                    onWidgetColorChanged(widgetId, color, data.readTypedObject(Bundle.CREATOR));
                    break;
                }
                case TRANSACTION_onWidgetActive: {
                    int widgetId = data.readInt();
                    // Booleans arrive as ints, and any nonzero value counts as true; for example,
                    // 1 gives active.
                    boolean active = data.readInt() != 0;
                    int type = data.readInt();
                    // category is read inside the call, after type, matching the write order
                    // widgetId, active, type, category.
                    onWidgetActive(widgetId, active, type, data.readInt());
                    break;
                }
                case TRANSACTION_getDeepShortcutData: {
                    int widgetId = data.readInt();
                    List<String> shortcuts = getDeepShortcutData(widgetId, data.readTypedObject(ComponentName.CREATOR));
                    reply.writeNoException();
                    // writeStringList marks a null list with a negative length, which the Proxy's
                    // createStringArrayList turns back into null.
                    reply.writeStringList(shortcuts);
                    return true;
                }
                case TRANSACTION_onKeyEvent: {
                    ComponentName activity = data.readTypedObject(ComponentName.CREATOR);
                    int windowId = data.readInt();
                    // The event is read last, after activity and windowId, as the Proxy wrote it.
                    boolean handled = onKeyEvent(activity, windowId, data.readTypedObject(KeyEvent.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onTouchEvent: {
                    ComponentName activity = data.readTypedObject(ComponentName.CREATOR);
                    int windowId = data.readInt();
                    boolean handled = onTouchEvent(activity, windowId, data.readTypedObject(MotionEvent.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setActivityVisible: {
                    int windowId = data.readInt();
                    setActivityVisible(windowId, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_requestCloseWindow:
                    requestCloseWindow(data.readInt());
                    break;
                // Reached only by pushExtraData, since the range check caps the code.
                default:
                    pushExtraData(data.readTypedObject(Bundle.CREATOR));
                    break;
            }
            // Written for every void call so that readException on the Proxy side finds a header.
            reply.writeNoException();
            return true;
        }

        /**
         * Launcher-side sender for the app's callback binder; it holds only the remote binder.
         */
        static final class Proxy implements IEventCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * ProxyCalls.call recycles data, rethrows any reported exception and returns the reply
             * for the caller to recycle.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                return ProxyCalls.call(remote, code, data);
            }

            private static Parcel start() {
                return ProxyCalls.start(DESCRIPTOR);
            }

            @Override
            public void onCommandToWidget(int type, int widgetId, Bundle extras) throws RemoteException {
                Parcel data = start();
                data.writeInt(type);
                data.writeInt(widgetId);
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_onCommandToWidget, data).recycle();
            }

            @Override
            public void onCommand(int widgetId, Bundle extras) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_onCommand, data).recycle();
            }

            @Override
            public void onWidgetColorChanged(int widgetId, String color, Bundle extras) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                data.writeString(color);
                data.writeTypedObject(extras, 0);
                call(TRANSACTION_onWidgetColorChanged, data).recycle();
            }

            @Override
            public void onWidgetActive(int widgetId, boolean active, int type, int category) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                // Sent as 1 or 0, which the Stub decodes with a nonzero test.
                data.writeInt(active ? 1 : 0);
                data.writeInt(type);
                data.writeInt(category);
                call(TRANSACTION_onWidgetActive, data).recycle();
            }

            @Override
            public List<String> getDeepShortcutData(int widgetId, ComponentName provider) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                data.writeTypedObject(provider, 0);
                Parcel reply = call(TRANSACTION_getDeepShortcutData, data);
                // The exception header has already been read by call, so the list is the next
                // thing in the reply.
                List<String> shortcuts = reply.createStringArrayList();
                reply.recycle();
                return shortcuts;
            }

            @Override
            public boolean onKeyEvent(ComponentName activity, int windowId, KeyEvent event) throws RemoteException {
                Parcel data = start();
                data.writeTypedObject(activity, 0);
                data.writeInt(windowId);
                data.writeTypedObject(event, 0);
                Parcel reply = call(TRANSACTION_onKeyEvent, data);
                // Any nonzero value means the app handled the event.
                boolean handled = reply.readInt() != 0;
                reply.recycle();
                return handled;
            }

            @Override
            public boolean onTouchEvent(ComponentName activity, int windowId, MotionEvent event)
                    throws RemoteException {
                Parcel data = start();
                data.writeTypedObject(activity, 0);
                data.writeInt(windowId);
                data.writeTypedObject(event, 0);
                Parcel reply = call(TRANSACTION_onTouchEvent, data);
                boolean handled = reply.readInt() != 0;
                reply.recycle();
                return handled;
            }

            @Override
            public void setActivityVisible(int windowId, boolean visible) throws RemoteException {
                Parcel data = start();
                data.writeInt(windowId);
                // Sent as 1 or 0; the Stub treats any nonzero value as visible.
                data.writeInt(visible ? 1 : 0);
                call(TRANSACTION_setActivityVisible, data).recycle();
            }

            @Override
            public void requestCloseWindow(int windowId) throws RemoteException {
                Parcel data = start();
                data.writeInt(windowId);
                call(TRANSACTION_requestCloseWindow, data).recycle();
            }

            @Override
            public void pushExtraData(Bundle extras) throws RemoteException {
                Parcel data = start();
                data.writeTypedObject(extras, 0);
                // Null extras are sent as a null marker and arrive as null.
                call(TRANSACTION_pushExtraData, data).recycle();
            }
        }
    }
}
