package smb.client;

import jcifs.SID;
import jcifs.dcerpc.msrpc.lsarpc;
import jcifs.dcerpc.rpc;

class SmbShareTable extends lsarpc.LsarSidArray {

    SmbShareTable(SID[] sidList) {
        // One SID pointer per SID, in the same order; an empty array gives an empty table.
        num_sids = sidList.length;
        sids = new lsarpc.LsarSidPtr[sidList.length];
        for (int i = 0; i < sidList.length; i++) {
            sids[i] = new lsarpc.LsarSidPtr();
            sids[i].sid = sidList[i].unwrap(rpc.sid_t.class);
        }
    }

}
