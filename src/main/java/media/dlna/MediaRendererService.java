/*
 * Runs a UPnP MediaRenderer on jupnp and connects it to the app's player. start() builds the
 * device with three services and registers it. It also starts a timer that flushes AVTransport's
 * LastChange every 500 ms. Controller actions arrive in AVTransport and RenderingControl, which
 * forward them to the static callbacks listener. The player writes state, position and duration
 * back through the report methods into static fields; the query actions read those fields, and
 * reportState and reportDuration also queue them as LastChange values for the next tick. All of
 * this state is static, so one renderer runs per process.
 */
package media.dlna;

import android.content.Context;

import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

import org.xml.sax.SAXException;

import dial.DialServer;
import logging.Logger;
import util.BindAddress;

/**
 * The DLNA media renderer: a UPnP MediaRenderer (AVTransport, RenderingControl, ConnectionManager)
 * on jupnp. Controller commands go to the static callbacks; the players report their state,
 * position and duration back, and these answer GetTransportInfo/GetPositionInfo and LastChange.
 * States: 0 playing, 1 paused, 2 loading, 3 stopped, anything else no media.
 */
public class MediaRendererService {
    private static final String TAG = "MediaRendererService";

    /**
     * Implemented by the player. Each method is called directly from inside a UPnP action handler,
     * so the controller's reply waits until the method returns.
     */
    public interface PlayerListener {
        void onPlay();

        void onPause();

        void onStop();

        /** 1 mutes, 0 unmutes. */
        void onSetMute(int state);

        /**
         * Whole seconds from the start of the media, parsed from the Seek target and widened to
         * float.
         */
        void onSeek(float seconds);

        /** 0..100. */
        void onSetVolume(float volume);

        /**
         * Called once per SetAVTransportURI, after uri and metadata are stored, position and
         * duration are zeroed and state 3 is reported.
         */
        void onLoad(PlaybackRequest request);
    }

    /** A load from SetAVTransportURI: mediaType 1 audio, 2 image, 3 video; item is the DIDL item or null. */
    public static class PlaybackRequest {
        public int mediaType;
        public String uri;
        public String mimeType;
        public Item item;
    }

    /**
     * Every call site checks this for null, so with no listener set the actions succeed but do
     * nothing.
     */
    public static PlayerListener callbacks;

    /**
     * start() returns early while this is non-null and stop() clears it, so repeated start or stop
     * calls have no effect.
     */
    private static UpnpService upnp;
    /**
     * These are kept from start() so refresh() can start again with the same arguments.
     */
    private static Context context;
    private static String deviceName, deviceUdn;
    private static int devicePort;
    /**
     * Set by the AVTransport manager's factory when jupnp first creates the service instance, and
     * cleared by stop(). The report methods read it once into a local so the null check and the
     * call use the same instance.
     */
    private static AVTransport transport;
    /**
     * Assigned inside createDevice, which runs before the timer is scheduled, so the timer never
     * sees it unset.
     */
    private static LastChangeAwareServiceManager<AVTransport> transportManager;
    private static Timer lastChangeTimer;
    /**
     * Holds the player's state code. It is -1 until the first report, which transportState() maps
     * to NO_MEDIA_PRESENT.
     */
    private static volatile int state = -1;
    /**
     * Seconds, like duration below. The report methods write these and jupnp action threads read
     * them, hence volatile.
     */
    private static volatile int position;
    private static volatile int duration;
    /**
     * The last URI and metadata from SetAVTransportURI, echoed by GetMediaInfo and
     * GetPositionInfo. Both are empty before any load, and null metadata is stored as empty.
     */
    private static String uri = "";
    private static String metadata = "";

    /**
     * Synchronized on the class together with stop(), refresh() and release(). Any failure is
     * logged and stop() undoes a partial start, leaving upnp null so a later start() can try
     * again.
     */
    public static synchronized void start(Context ctx, String name, String udn, int port) {
        if (upnp != null) {
            return;
        }
        context = ctx;
        deviceName = name;
        deviceUdn = udn;
        devicePort = port;
        try {
            // The stream server listens on port, restricted to the single address from
            // BindAddress, so only that interface serves and announces the device.
            upnp = new UpnpServiceImpl(new UpnpConfiguration(BindAddress.get(ctx).getHostAddress(), port));
            upnp.startup();
            // Adding the device makes jupnp announce it. createDevice also sets transportManager,
            // which the timer below depends on, so this line must come first.
            upnp.getRegistry().addDevice(createDevice(name, udn));
            // LastChange goes out from this timer, not from the reports: a report may come while an
            // action holds the service's lock and waits for the player. A busy lock waits for the next
            // tick; 500 ms stays over the 200 ms at which jupnp drops a too early LastChange event.
            lastChangeTimer = new Timer("LastChange", true);
            lastChangeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // A RuntimeException is dropped here because an uncaught one would end the
                        // Timer's thread and stop all later ticks.
                        transportManager.fireLastChange();
                    } catch (RuntimeException busy) {
                    }
                }
            }, 500, 500);
        } catch (Exception e) {
            Logger.error(TAG, "renderer start failed", e);
            stop();
        }
    }

    /**
     * The timer is cancelled before shutdown so no tick fires on a stopped stack. Clearing
     * transport means later reports only update the fields.
     */
    public static synchronized void stop() {
        if (upnp != null) {
            if (lastChangeTimer != null) {
                lastChangeTimer.cancel();
            }
            upnp.shutdown();
            upnp = null;
            transport = null;
        }
    }

    /**
     * After a network change: start again on the current address, which announces the renderer anew.
     * The receiver calls this for DIAL too, so the DIAL server moves with it.
     */
    public static synchronized void refresh() {
        // Only a running renderer is restarted; the DIAL refresh happens either way.
        if (upnp != null) {
            stop();
            start(context, deviceName, deviceUdn, devicePort);
        }
        DialServer.refresh();
    }

    /** The keep-alive posted every few seconds while broadcast tweaks are off: announce again. */
    public static synchronized void release() {
        if (upnp != null) {
            // Sends the registered device's alive notifications again.
            upnp.getRegistry().advertiseLocalDevices();
        }
    }

    /**
     * The broadcast-tweaks switch. With tweaks off the app posts release() as its keep-alive; with
     * them on the stack's own re-announcements serve. Either way the renderer keeps running.
     */
    public static void setBroadcastTweaks(boolean broadcastTweaks) {
    }

    /**
     * The code is stored first so GetTransportInfo answers at once. TransportState for instance 0
     * is then only queued for the timer, not sent here. With no transport yet, just the field
     * changes.
     */
    public static void reportState(int newState) {
        state = newState;
        AVTransport t = transport;
        if (t != null) {
            t.getLastChange().setEventedValue(0, new AVTransportVariable.TransportState(transportState()));
        }
    }

    /**
     * Position is never evented, so controllers learn it only by polling GetPositionInfo.
     */
    public static void reportPosition(int seconds) {
        position = seconds;
    }

    /**
     * Only a changed duration is queued, so repeated reports of the same length add nothing. For
     * example, 125 is sent as a time string of 2 minutes 5 seconds, for both the track and the
     * media duration.
     */
    public static void reportDuration(int seconds) {
        if (duration != seconds) {
            duration = seconds;
            AVTransport t = transport;
            if (t != null) {
                t.getLastChange().setEventedValue(0,
                        new AVTransportVariable.CurrentTrackDuration(ModelUtil.toTimeString(seconds)),
                        new AVTransportVariable.CurrentMediaDuration(ModelUtil.toTimeString(seconds)));
            }
        }
    }

    /**
     * Turns the player's code into the UPnP state. -1 and any unknown code give NO_MEDIA_PRESENT.
     */
    private static TransportState transportState() {
        switch (state) {
        case 0:
            return TransportState.PLAYING;
        case 1:
            return TransportState.PAUSED_PLAYBACK;
        case 2:
            return TransportState.TRANSITIONING;
        case 3:
            return TransportState.STOPPED;
        default:
            return TransportState.NO_MEDIA_PRESENT;
        }
    }

    @SuppressWarnings("unchecked")
    private static LocalDevice createDevice(String name, String udn) throws Exception {
        // Each service description is read from its class annotations and given a manager that
        // creates the instance only when jupnp first needs it.
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();

        LocalService<AVTransport> avt = binder.read(AVTransport.class);
        // The manager is kept for the timer, and its factory stores the instance it creates in
        // transport for the report methods.
        avt.setManager(transportManager = new LastChangeAwareServiceManager<AVTransport>(avt, new AVTransportLastChangeParser()) {
            @Override
            protected AVTransport createServiceInstance() {
                return transport = new AVTransport();
            }
        });

        LocalService<RenderingControl> rc = binder.read(RenderingControl.class);
        rc.setManager(new LastChangeAwareServiceManager<RenderingControl>(rc, new RenderingControlLastChangeParser()) {
            @Override
            protected RenderingControl createServiceInstance() {
                // Each instance starts at volume 100 and unmuted; see the RenderingControl fields.
                return new RenderingControl();
            }
        });

        LocalService<ConnectionManagerService> cm = binder.read(ConnectionManagerService.class);
        // The class argument is null because createServiceInstance builds the instance itself.
        cm.setManager(new DefaultServiceManager<ConnectionManagerService>(cm, null) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                // Source protocols are empty. Sink protocols accept any video, audio or image type
                // plus HLS and DASH manifests over HTTP GET, and GetProtocolInfo reports exactly
                // these.
                return new ConnectionManagerService(new ProtocolInfos(), new ProtocolInfos(
                        "http-get:*:video/*:*,http-get:*:audio/*:*,http-get:*:image/*:*,"
                                + "http-get:*:application/vnd.apple.mpegurl:*,http-get:*:application/dash+xml:*"));
            }
        });

        // The UDN comes from the caller, so passing the same udn keeps the device identity across
        // restarts.
        return new LocalDevice(new DeviceIdentity(UDN.valueOf(udn)), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("VeldeRex"), new ModelDetails("MeltaVo", "Media Renderer", "1")),
                new LocalService[] { avt, rc, cm });
    }

    /** Builds the request from the URI and the DIDL metadata (kind and MIME type from the item's class and resource). */
    static PlaybackRequest createRequest(String currentUri, String didl) {
        PlaybackRequest request = new PlaybackRequest();
        request.uri = currentUri;
        // The first guess comes from the URI's file name and may be null. It is replaced below
        // when the DIDL resource names a real content format.
        request.mimeType = URLConnection.guessContentTypeFromName(currentUri);
        // Null or empty metadata skips parsing, which leaves item null.
        if (didl != null && didl.length() > 0) {
            try {
                List<Item> items = new DIDLParser() {
                    // jupnp reads no sec: elements: the caption that a controller names is added here.
                    @Override
                    protected ItemHandler createItemHandler(Item instance, Handler<?> parent) {
                        return new ItemHandler(instance, parent) {
                            @Override
                            public void endElement(String uri, String localName, String qName) throws SAXException {
                                super.endElement(uri, localName, qName);
                                // The parent handler has already processed the element; only
                                // elements in the sec namespace get the extra handling.
                                if (!DIDLObject.Property.SEC.NAMESPACE.URI.equals(uri)) {
                                    return;
                                }
                                if ("CaptionInfoEx".equals(localName)) {
                                    // The caption text is trimmed and made a URI. A malformed
                                    // value makes URI.create throw, which ends the parse in the
                                    // catch below with item still null.
                                    getInstance().addProperty(
                                            new DIDLObject.Property.SEC.CAPTIONINFOEX(URI.create(getCharacters().trim())));
                                } else if ("CaptionInfo".equals(localName)) {
                                    getInstance().addProperty(
                                            new DIDLObject.Property.SEC.CAPTIONINFO(URI.create(getCharacters().trim())));
                                }
                            }
                        };
                    }
                }.parse(didl).getItems();
                // Only the first item is used; metadata without items gives null.
                request.item = items.isEmpty() ? null : items.get(0);
            } catch (Exception e) {
                // Bad metadata is not fatal: the request goes on from the URI alone.
                Logger.warn(TAG, "bad DIDL metadata: " + e);
            }
        }
        if (request.item != null) {
            Res res = request.item.getFirstResource();
            // A content format of "*" says nothing, so the guess from the name is kept. For
            // example, "http-get:*:video/mp4:*" sets video/mp4.
            if (res != null && res.getProtocolInfo() != null && !"*".equals(res.getProtocolInfo().getContentFormat())) {
                request.mimeType = res.getProtocolInfo().getContentFormat();
            }
        }
        // The item's class decides first, and only without an item does the MIME prefix decide.
        // Everything else is 3. So an item of another class with an audio/mpeg resource still
        // gives 3, while no item and audio/mpeg gives 1.
        if (request.item instanceof AudioItem) {
            request.mediaType = 1;
        } else if (request.item instanceof ImageItem) {
            request.mediaType = 2;
        } else if (request.item == null && request.mimeType != null && request.mimeType.startsWith("audio/")) {
            request.mediaType = 1;
        } else if (request.item == null && request.mimeType != null && request.mimeType.startsWith("image/")) {
            request.mediaType = 2;
        } else {
            request.mediaType = 3;
        }
        return request;
    }

    /**
     * Serves a single transport instance, the default ID. Media and state live in the outer
     * class's static fields, so they stay the same when jupnp creates a new instance.
     */
    public static class AVTransport extends AbstractAVTransportService {
        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData)
                throws AVTransportException {
            // A blank URI is refused before any field changes.
            if (currentURI == null || currentURI.trim().length() == 0) {
                throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, "empty URI");
            }
            // The class lock keeps start, stop, refresh and release out while uri, metadata and
            // both counters change together.
            synchronized (MediaRendererService.class) {
                uri = currentURI;
                metadata = currentURIMetaData == null ? "" : currentURIMetaData;
                position = 0;
                duration = 0;
            }
            getLastChange().setEventedValue(instanceId, new AVTransportVariable.AVTransportURI(URI.create(currentURI)),
                    new AVTransportVariable.CurrentTrackURI(URI.create(currentURI)));
            // The new media is STOPPED until the player reports another state.
            reportState(3);
            if (callbacks != null) {
                // The raw metadata is passed on, and createRequest handles null.
                callbacks.onLoad(createRequest(currentURI, currentURIMetaData));
            }
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
                throws AVTransportException {
            // Only one URI is held at a time, so queueing a next one is refused.
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            // Reports one track, the reported duration and a network medium.
            return new MediaInfo(uri, metadata, new UnsignedIntegerFourBytes(1), ModelUtil.toTimeString(duration),
                    StorageMedium.NETWORK);
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(transportState());
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            // Track 1. Relative and absolute time are both the reported position, and both
            // counters are Integer.MAX_VALUE.
            return new PositionInfo(1, ModelUtil.toTimeString(duration), metadata, uri,
                    ModelUtil.toTimeString(position), ModelUtil.toTimeString(position), Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) {
            // The state is not changed here; it changes only when the player calls reportState.
            // The same holds for play and pause.
            if (callbacks != null) {
                callbacks.onStop();
            }
        }

        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) {
            if (callbacks != null) {
                callbacks.onPlay();
            }
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) {
            if (callbacks != null) {
                callbacks.onPause();
            }
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
            // REL_TIME and ABS_TIME are accepted and treated alike as seconds from the start; any
            // other unit is refused.
            if (!SeekMode.REL_TIME.toString().equals(unit) && !SeekMode.ABS_TIME.toString().equals(unit)) {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED);
            }
            long seconds;
            try {
                // For example, "0:01:30" gives 90. A malformed target throws and is answered as
                // ILLEGAL_SEEK_TARGET.
                seconds = ModelUtil.fromTimeString(target);
            } catch (RuntimeException e) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET);
            }
            if (callbacks != null) {
                callbacks.onSeek(seconds);
            }
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE);
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
                throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED);
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            // Advertises only the four actions this class forwards; next, previous and record are
            // refused above.
            return new TransportAction[] { TransportAction.Play, TransportAction.Pause, TransportAction.Stop,
                    TransportAction.Seek };
        }
    }

    /**
     * Volume and mute live only in this instance. The getters echo what a controller last set, not
     * what the player actually does.
     */
    public static class RenderingControl extends AbstractAudioRenderingControl {
        private int volume = 100;
        private boolean mute;

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
            mute = desiredMute;
            if (callbacks != null) {
                callbacks.onSetMute(desiredMute ? 1 : 0);
            }
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            // The value is taken as sent and passed to the listener as a float.
            volume = desiredVolume.getValue().intValue();
            if (callbacks != null) {
                callbacks.onSetVolume(volume);
            }
        }

        @Override
        protected Channel[] getCurrentChannels() {
            // Only Master is offered; the getters and setters ignore channelName.
            return new Channel[] { Channel.Master };
        }
    }
}
