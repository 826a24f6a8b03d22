package com.intel.cws.cwsservicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ICsmModemMgrListener is used to broadcast events related to modem availability.
 *
 * <p>This simple AIDL interface has to be implemented by the modem user and its instance
 * shall be sent as a callback to the CWS Modem Driver Interface upon registration.
 */
public interface ICsmModemMgrListener extends IInterface {
    /*
     * Notify CWS Modem Driver Interface user that modem is available.
     */
    public void mmgrClbkModemAvailable() throws RemoteException;

    /*
     * Notify CWS Modem Driver Interface user that modem is unavailable.
     */
    public void mmgrClbkModemUnavailable(int reason) throws RemoteException;

    /**
     * Receiving side of the listener. Transaction codes, the descriptor and the argument order
     * here must match Proxy exactly, or calls are dropped or misread.
     */
    public abstract class Stub extends Binder implements ICsmModemMgrListener {

        // Unique Identifier for this interface
        private static final String DESCRIPTOR =
                "com.intel.cws.cwsservicemanager.ICsmModemMgrListener";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Reordering or renumbering them breaks
         * clients built against the old values.
         */
        static final int TRANSACTION_mmgrClbkModemAvailable   = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_mmgrClbkModemUnavailable = IBinder.FIRST_CALL_TRANSACTION + 1;

        // Constructor - not to used from client side.
        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface in the same process returns it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        // Static function to used from client side.
        public static ICsmModemMgrListener asInterface(IBinder obj) {
            // A null binder gives a null listener, which is then passed on to the modem manager
            // unchanged.
            if (obj == null) {
                return null;
            }
            // In the same process the local object is returned and calls skip the Parcel round
            // trip; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICsmModemMgrListener))) {
                return (ICsmModemMgrListener) iin;
            }
            return new ICsmModemMgrListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch(code) {
                // Answers descriptor queries so remote callers can confirm which interface this
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_mmgrClbkModemAvailable: {
                    // Rejects a parcel whose interface token does not equal DESCRIPTOR, as written
                    // by Proxy.writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    mmgrClbkModemAvailable();

                    return true;
                }

                case TRANSACTION_mmgrClbkModemUnavailable: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int that Proxy.mmgrClbkModemUnavailable writes after the
                    // token.
                    int reason = data.readInt();
                    mmgrClbkModemUnavailable(reason);
                    return true;
                }

                default:
                    return super.onTransact(code, data, reply, flags);
            } // switch (code)
        } // onTransact

        // Local class used if remote needed.
        private static class Proxy implements ICsmModemMgrListener {

            /**
             * Client side that sends each callback to the remote listener as a one-way
             * transaction.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void mmgrClbkModemAvailable() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    // FLAG_ONEWAY returns without waiting for the listener, so the reply parcel is
                    // null and Stub writes nothing back.
                    mRemote.transact(TRANSACTION_mmgrClbkModemAvailable, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycle the Parcel.
                    _data.recycle();
                }
            }

            public void mmgrClbkModemUnavailable(int reason) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(getInterfaceDescriptor());
                    _data.writeInt(reason);
                    // Payload order is the interface token, then reason; onTransact reads them in
                    // the same order.
                    mRemote.transact(TRANSACTION_mmgrClbkModemUnavailable, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycle the Parcel.
                    _data.recycle();
                }
            }

        } // Proxy
    } // Stub
}
