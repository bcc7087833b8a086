package smb.client;

import base.ServiceLocator;

public class SmbTreeConnection extends SmbProtocol.TreeConnectBase {

    public SmbTreeConnection(SmbFileHandle parent, ServiceLocator[] services) {
        // The share table and the count both come from the same array, so their sizes agree.
        super(parent, new SmbShareTable(services), new SmbProtocol.TreeParams(), new SmbProtocol.TreeNegotiator(),
                (short) 1, services.length);
        mode = 0;
        retryCount = 3;
    }

}
