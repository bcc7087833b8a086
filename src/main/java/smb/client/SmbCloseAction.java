package smb.client;

import rpc.SmbResource;

public class SmbCloseAction extends SmbProtocol.CloseRequest {

    public SmbCloseAction(SmbResource resource) {
        super(resource);
        // Same mode and retry count as the other request classes here.
        mode = 0;
        retryCount = 3;
    }
}
