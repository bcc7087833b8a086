package smb.client;

import jcifs.dcerpc.msrpc.lsarpc;
import jcifs.dcerpc.rpc;

public class SmbCloseAction extends lsarpc.LsarClose {

    public SmbCloseAction(rpc.policy_handle policyHandle) {
        super(policyHandle);
        // Same packet type and fragment flags as the other request classes here.
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}
