/*
 * Builds the LSA OpenPolicy2 request that SmbFileHandle sends. Its object attributes carry fixed
 * quality-of-service settings, and its header marks it as a single-fragment request.
 */
package smb.client;

import jcifs.dcerpc.msrpc.lsarpc;

public class SmbOpenAction extends lsarpc.LsarOpenPolicy2 {

    public SmbOpenAction(String remoteName, int access, SmbFileHandle policyHandle) {
        // The access argument goes to the request itself; options.impersonation_level stays 2 for every open.
        super(remoteName, new lsarpc.LsarObjectAttributes(), access, policyHandle);
        object_attributes.length = 24;
        final lsarpc.LsarQosInfo options = new lsarpc.LsarQosInfo();
        options.length = 12;
        options.impersonation_level = 2;
        options.context_mode = 1;
        options.effective_only = 0;
        object_attributes.security_quality_of_service = options;
        // Packet type 0 with both the first and last fragment flags marks this as one complete
        // request fragment.
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}
