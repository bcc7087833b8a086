/*
 * Defines a binder interface that offers receiver settings, status queries, callback registration
 * and frame notifications to other processes. Stub is the receiving side. onTransact matches the
 * incoming code against the TRANSACTION_ constants, checks the interface token, reads the
 * arguments in a fixed order, calls the matching abstract method, and writes a no-exception header
 * followed by any result. Booleans travel as ints, text as parcel strings, and the callback as a
 * strong binder. A concrete service extends Stub and implements the 45 declared methods.
 */
package com.velderex.receiver.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public interface MeltaVoApi extends IInterface {

    /**
     * Subclasses supply every method body. Stub only unpacks request parcels and fills reply
     * parcels, and it serves as its own binder object.
     */
    abstract class Stub extends Binder implements com.velderex.receiver.app.MeltaVoApi {

        public Stub()
        {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process can return it without any parcel. The string must equal the token checked in
            // each case below.
            attachInterface(this, "com.velderex.receiver.app.MeltaVoAPI");
        }

        /**
         * Returning this lets a service hand the stub itself to the system as its binder.
         */
        @Override public IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns true for each code handled here. Arguments are read in exactly the order the
         * client wrote them; reading out of order or skipping a field shifts every later read.
         */
        @Override public boolean onTransact(
                int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // The framework's descriptor query carries no interface token, so this case skips
                // enforceInterface and only writes the descriptor.
                case INTERFACE_TRANSACTION:
                {
                    // This reply holds just the descriptor string, with no no-exception header.
                    reply.writeString("com.velderex.receiver.app.MeltaVoAPI");
                    return true;
                }

                case TRANSACTION_setDeviceName:
                {
                    // Rejects a parcel whose leading interface token is not this descriptor. A
                    // caller bound to another interface therefore cannot reach setDeviceName by its
                    // code number alone.
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // readString yields null when the client wrote a null string, so setDeviceName
                    // must accept null.
                    setDeviceName(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getDeviceName:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The header must come before the result, because the client reads the header
                    // first and then the string. Both are written only after getDeviceName has
                    // returned.
                    String result = getDeviceName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_setAirPlayEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // Any nonzero int counts as true, so a client that writes 2 still enables the
                    // feature; only 0 disables it.
                    boolean _arg0 = (0 != data.readInt());
                    setAirPlayEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isAirPlayEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isAirPlayEnabled();
                    reply.writeNoException();
                    // Written as 1 or 0, which the client decodes with the same nonzero-is-true
                    // rule the setter cases use.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setPassword:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The string is passed on exactly as read, including null; this stub does no
                    // checking.
                    setPassword(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getPassword:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    String result = getPassword();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_setRendererEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // Same boolean rule as the other setter cases: nonzero is true.
                    boolean _arg0 = (0 != data.readInt());
                    setRendererEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isRendererEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isRendererEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setRecordPath:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The path arrives as an unchecked string; any validation belongs to the
                    // setRecordPath implementation.
                    setRecordPath(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getRecordPath:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The reply holds the header and then the string, which is null if
                    // getRecordPath returned null.
                    String result = getRecordPath();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_setChromecastEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setChromecastEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isChromecastEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // Boolean replies always write the header before the 1 or 0.
                    boolean result = isChromecastEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setRendererFriendlyName:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    setRendererFriendlyName(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getRendererFriendlyName:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    String result = getRendererFriendlyName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_setOpenDialEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setOpenDialEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isOpenDialEnabled:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isOpenDialEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setChromecastFriendlyName:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    setChromecastFriendlyName(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getChromecastFriendlyName:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    String result = getChromecastFriendlyName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_isRunning:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // A query with no arguments: the request parcel holds only the interface
                    // token.
                    boolean result = isRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setRecord:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setRecord(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isRecord:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isRecord();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_isConnectedOrActive:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // Another argument-free query, encoded the same way as isRunning.
                    boolean result = isConnectedOrActive();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setOrientation:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // Passed through raw with no range check, so any int a caller sends reaches
                    // setOrientation.
                    int _arg0 = data.readInt();
                    setOrientation(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getOrientation:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The orientation is returned as a bare int, and both sides must agree on what
                    // each value means.
                    int result = getOrientation();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_setResolution:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // No range check here either; negative values reach setResolution as sent.
                    int _arg0 = data.readInt();
                    setResolution(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getResolution:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The value is returned unchanged; the stub adds no default and no clamping.
                    int result = getResolution();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_setAudioLatency:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // Same raw int pass-through as setResolution; the unit is whatever
                    // setAudioLatency defines.
                    int _arg0 = data.readInt();
                    setAudioLatency(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getAudioLatency:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    int result = getAudioLatency();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_setRecordAudio:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setRecordAudio(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isRecordAudio:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isRecordAudio();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setHideNotification:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setHideNotification(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isHideNotification:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isHideNotification();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setOpenDialFriendlyName:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The string is passed through unchanged, like the other friendly-name
                    // setters.
                    setOpenDialFriendlyName(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getOpenDialFriendlyName:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    String result = getOpenDialFriendlyName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_setPlaybackPlayer:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The mode arrives as a raw int with no range check.
                    int _arg0 = data.readInt();
                    setPlaybackPlayer(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getPlaybackPlayer:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The reply holds the header followed by one int.
                    int result = getPlaybackPlayer();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_setUseMediacodec:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setUseMediacodec(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isUseMediacodec:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isUseMediacodec();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setBlockNewConnection:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setBlockNewConnection(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isBlockNewConnection:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isBlockNewConnection();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_setAirTunesHideUi:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean _arg0 = (0 != data.readInt());
                    setAirTunesHideUi(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isAirTunesHideUi:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    boolean result = isAirTunesHideUi();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_registerCallback:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // readStrongBinder and then asInterface: a null binder gives a null callback,
                    // a binder from this process gives the local object, and any other binder is
                    // wrapped in a Proxy.
                    MeltaVoApiCallback _arg0 = MeltaVoApiCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onVideoFrame:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The timestamp is read before the Surface flag, so the client must write the
                    // long, then the int flag, then the Surface, in that order.
                    long _arg0 = data.readLong();
                    Surface _arg1;
                    // A flag of 0 means no Surface was sent, and onVideoFrame receives null. Any
                    // other value means a flattened Surface follows in the parcel.
                    if ((0 != data.readInt())) {
                        // Surface.CREATOR reads the flattened Surface from the current position,
                        // so it must directly follow the flag.
                        _arg1 = Surface.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    onVideoFrame(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onAudioFrame:
                {
                    data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
                    // The parcel holds the token and one long, with no Surface flag.
                    long _arg0 = data.readLong();
                    onAudioFrame(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling, and its return value is
            // passed back unchanged.
            return super.onTransact(code, data, reply, flags);
        }
    }
    /**
     * Reached by code FIRST_CALL_TRANSACTION, with its getter at the next code; the name may be
     * null.
     */
    public void setDeviceName(String name);

    public String getDeviceName();

    public void setAirPlayEnabled(boolean enabled);

    public boolean isAirPlayEnabled();

    public void setPassword(String password);

    public String getPassword();

    public void setRendererEnabled(boolean value);

    public boolean isRendererEnabled();

    public void setRecordPath(String path);

    public String getRecordPath();

    public void setChromecastEnabled(boolean value);

    public boolean isChromecastEnabled();

    public void setRendererFriendlyName(String name);

    public String getRendererFriendlyName();

    public void setOpenDialEnabled(boolean enabled);

    public boolean isOpenDialEnabled();

    public void setChromecastFriendlyName(String name);

    public String getChromecastFriendlyName();

    /**
     * Has no matching setter; its code, +18, sits between the setter and getter pairs.
     */
    public boolean isRunning();

    public void setRecord(boolean enabled);

    public boolean isRecord();

    /**
     * Also has no matching setter and takes no arguments.
     */
    public boolean isConnectedOrActive();

    public void setOrientation(int mode);

    public int getOrientation();

    /**
     * Receives whatever int the client sent, negative values included.
     */
    public void setResolution(int resolution);

    public int getResolution();

    public void setAudioLatency(int latency);

    public int getAudioLatency();

    public void setRecordAudio(boolean enabled);

    public boolean isRecordAudio();

    public void setHideNotification(boolean enabled);

    public boolean isHideNotification();

    public void setOpenDialFriendlyName(String name);

    public String getOpenDialFriendlyName();

    /**
     * mode is the raw int from the parcel; implementations must handle values they do not
     * recognise.
     */
    public void setPlaybackPlayer(int mode);

    public int getPlaybackPlayer();

    public void setUseMediacodec(boolean value);

    public boolean isUseMediacodec();

    public void setBlockNewConnection(boolean value);

    public boolean isBlockNewConnection();

    public void setAirTunesHideUi(boolean value);

    public boolean isAirTunesHideUi();

    /**
     * May receive null when the client sent no binder.
     */
    public void registerCallback(MeltaVoApiCallback callback);

    /**
     * surface is null whenever the client's flag was 0, so implementations must handle a null
     * Surface.
     */
    public void onVideoFrame(long frameTimeNanos, Surface surface);

    /**
     * Takes a long, unlike setResolution, which takes an int. The two are read with different
     * Parcel calls and are not interchangeable on the wire.
     */
    public void onAudioFrame(long timeUs);
    /**
     * Codes are positional offsets from FIRST_CALL_TRANSACTION; for example, onAudioFrame is
     * FIRST_CALL_TRANSACTION + 44. Inserting or reordering an entry renumbers every later method,
     * so a client built against the old list would call the wrong one. Add new methods at the end.
     */
    static final int TRANSACTION_setDeviceName = IBinder.FIRST_CALL_TRANSACTION;

    /**
     * Each setter code is followed by its getter at the next code, as here with +0 and +1.
     */
    static final int TRANSACTION_getDeviceName = (IBinder.FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_setAirPlayEnabled = (IBinder.FIRST_CALL_TRANSACTION + 2);

    static final int TRANSACTION_isAirPlayEnabled = (IBinder.FIRST_CALL_TRANSACTION + 3);

    static final int TRANSACTION_setPassword = (IBinder.FIRST_CALL_TRANSACTION + 4);

    static final int TRANSACTION_getPassword = (IBinder.FIRST_CALL_TRANSACTION + 5);

    static final int TRANSACTION_setRendererEnabled = (IBinder.FIRST_CALL_TRANSACTION + 6);

    static final int TRANSACTION_isRendererEnabled = (IBinder.FIRST_CALL_TRANSACTION + 7);

    static final int TRANSACTION_setRecordPath = (IBinder.FIRST_CALL_TRANSACTION + 8);

    static final int TRANSACTION_getRecordPath = (IBinder.FIRST_CALL_TRANSACTION + 9);

    static final int TRANSACTION_setChromecastEnabled = (IBinder.FIRST_CALL_TRANSACTION + 10);

    static final int TRANSACTION_isChromecastEnabled = (IBinder.FIRST_CALL_TRANSACTION + 11);

    static final int TRANSACTION_setRendererFriendlyName = (IBinder.FIRST_CALL_TRANSACTION + 12);

    static final int TRANSACTION_getRendererFriendlyName = (IBinder.FIRST_CALL_TRANSACTION + 13);

    static final int TRANSACTION_setOpenDialEnabled = (IBinder.FIRST_CALL_TRANSACTION + 14);

    static final int TRANSACTION_isOpenDialEnabled = (IBinder.FIRST_CALL_TRANSACTION + 15);

    static final int TRANSACTION_setChromecastFriendlyName = (IBinder.FIRST_CALL_TRANSACTION + 16);

    static final int TRANSACTION_getChromecastFriendlyName = (IBinder.FIRST_CALL_TRANSACTION + 17);

    /**
     * +18 has no partner, so the next pair starts at an odd offset (+19 and +20).
     * isConnectedOrActive at +21 then brings the setters back to even offsets from +22.
     */
    static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 18);

    static final int TRANSACTION_setRecord = (IBinder.FIRST_CALL_TRANSACTION + 19);

    static final int TRANSACTION_isRecord = (IBinder.FIRST_CALL_TRANSACTION + 20);

    static final int TRANSACTION_isConnectedOrActive = (IBinder.FIRST_CALL_TRANSACTION + 21);

    static final int TRANSACTION_setOrientation = (IBinder.FIRST_CALL_TRANSACTION + 22);

    static final int TRANSACTION_getOrientation = (IBinder.FIRST_CALL_TRANSACTION + 23);

    static final int TRANSACTION_setResolution = (IBinder.FIRST_CALL_TRANSACTION + 24);

    static final int TRANSACTION_getResolution = (IBinder.FIRST_CALL_TRANSACTION + 25);

    static final int TRANSACTION_setAudioLatency = (IBinder.FIRST_CALL_TRANSACTION + 26);

    static final int TRANSACTION_getAudioLatency = (IBinder.FIRST_CALL_TRANSACTION + 27);

    static final int TRANSACTION_setRecordAudio = (IBinder.FIRST_CALL_TRANSACTION + 28);

    static final int TRANSACTION_isRecordAudio = (IBinder.FIRST_CALL_TRANSACTION + 29);

    static final int TRANSACTION_setHideNotification = (IBinder.FIRST_CALL_TRANSACTION + 30);

    static final int TRANSACTION_isHideNotification = (IBinder.FIRST_CALL_TRANSACTION + 31);

    static final int TRANSACTION_setOpenDialFriendlyName = (IBinder.FIRST_CALL_TRANSACTION + 32);

    static final int TRANSACTION_getOpenDialFriendlyName = (IBinder.FIRST_CALL_TRANSACTION + 33);

    static final int TRANSACTION_setPlaybackPlayer = (IBinder.FIRST_CALL_TRANSACTION + 34);

    static final int TRANSACTION_getPlaybackPlayer = (IBinder.FIRST_CALL_TRANSACTION + 35);

    static final int TRANSACTION_setUseMediacodec = (IBinder.FIRST_CALL_TRANSACTION + 36);

    static final int TRANSACTION_isUseMediacodec = (IBinder.FIRST_CALL_TRANSACTION + 37);

    static final int TRANSACTION_setBlockNewConnection = (IBinder.FIRST_CALL_TRANSACTION + 38);

    static final int TRANSACTION_isBlockNewConnection = (IBinder.FIRST_CALL_TRANSACTION + 39);

    static final int TRANSACTION_setAirTunesHideUi = (IBinder.FIRST_CALL_TRANSACTION + 40);

    static final int TRANSACTION_isAirTunesHideUi = (IBinder.FIRST_CALL_TRANSACTION + 41);

    /**
     * The last three codes, +42 to +44, are single calls rather than pairs.
     */
    static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 42);

    static final int TRANSACTION_onVideoFrame = (IBinder.FIRST_CALL_TRANSACTION + 43);

    static final int TRANSACTION_onAudioFrame = (IBinder.FIRST_CALL_TRANSACTION + 44);

}
