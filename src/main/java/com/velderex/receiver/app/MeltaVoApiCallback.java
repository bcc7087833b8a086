/*
 * Declares a binder callback interface and converts an IBinder into it. asInterface returns the
 * local object when the binder lives in this process and wraps any other binder in a Proxy.
 */
package com.velderex.receiver.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface MeltaVoApiCallback extends IInterface {

    abstract class Stub extends Binder implements com.velderex.receiver.app.MeltaVoApiCallback {

        /**
         * A null binder returns null. The descriptor looked up here must match the one the
         * callback's owner registered, or even a local binder is wrapped in a Proxy.
         */
        public static com.velderex.receiver.app.MeltaVoApiCallback asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.velderex.receiver.app.MeltaVoAPICallback");
            if (((iin!=null)&&(iin instanceof com.velderex.receiver.app.MeltaVoApiCallback))) {
                return ((com.velderex.receiver.app.MeltaVoApiCallback)iin);
            }
            return new com.velderex.receiver.app.MeltaVoApiCallback.Stub.Proxy(obj);
        }

        /**
         * Keeps the remote binder, and asBinder returns it, so sending the proxy through a parcel
         * passes on the original binder.
         */
        private static class Proxy implements com.velderex.receiver.app.MeltaVoApiCallback {

            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override public IBinder asBinder()
            {
                return mRemote;
            }
        }
    }
}
