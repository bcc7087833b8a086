// Stand-in for the licensing service's connection callback (see platform.Platform).
package connection;

public interface ConnectionCallback {
    void onConnected(int connectionType);
    void onDisconnected(int connectionType);
    void onError(int connectionType);
}
