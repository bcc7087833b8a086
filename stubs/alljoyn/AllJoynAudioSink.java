// Stand-in for the AllJoyn audio sink (a native AllJoyn stack that cannot be had). It plays nothing.
package alljoyn;

public class AllJoynAudioSink {

    public static void start() {
    }

    public static void stop() {
    }
}
