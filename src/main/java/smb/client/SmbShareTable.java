package smb.client;

import base.ServiceLocator;

import rpc.SmbService;

class SmbShareTable extends SmbProtocol.ShareTableBase {

    SmbShareTable(ServiceLocator[] services) {
        // One descriptor per locator, in the same order; an empty array gives an empty table.
        count = services.length;
        entries = new SmbProtocol.ShareDescriptor[services.length];
        for (int i = 0; i < services.length; i++) {
            entries[i] = new SmbProtocol.ShareDescriptor();
            entries[i].service = services[i].get(SmbService.class);
        }
    }

}
