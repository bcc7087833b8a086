package smb.client;

import jcifs.SID;
import jcifs.dcerpc.msrpc.lsarpc;

public class SmbTreeConnection extends lsarpc.LsarLookupSids {

    public SmbTreeConnection(SmbFileHandle policyHandle, SID[] sids) {
        // The SID array and the count both come from the same array, so their sizes agree.
        super(policyHandle, new SmbShareTable(sids), new lsarpc.LsarRefDomainList(), new lsarpc.LsarTransNameArray(),
                (short) 1, sids.length);
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }

}
