package smb.client;

import jcifs.SID;
import jcifs.dcerpc.msrpc.lsarpc;
import jcifs.dcerpc.rpc;

class SmbShareTable extends lsarpc.LsarSidArray {

    SmbShareTable(SID[] services) {
        // One descriptor per locator, in the same order; an empty array gives an empty table.
        num_sids = services.length;
        sids = new lsarpc.LsarSidPtr[services.length];
        for (int i = 0; i < services.length; i++) {
            sids[i] = new lsarpc.LsarSidPtr();
            sids[i].sid = services[i].unwrap(rpc.sid_t.class);
        }
    }

}
