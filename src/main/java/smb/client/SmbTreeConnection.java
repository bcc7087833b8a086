package smb.client;

import jcifs.SID;
import jcifs.dcerpc.msrpc.lsarpc;

public class SmbTreeConnection extends lsarpc.LsarLookupSids {

    public SmbTreeConnection(SmbFileHandle parent, SID[] services) {
        // The share table and the count both come from the same array, so their sizes agree.
        super(parent, new SmbShareTable(services), new lsarpc.LsarRefDomainList(), new lsarpc.LsarTransNameArray(),
                (short) 1, services.length);
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }

}
