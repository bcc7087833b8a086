/*
 * Builds a srvsvc ShareEnumAll request at info level 1 for the named server, then turns the
 * decoded reply into FileEntry objects.
 */
package smb.client;

import jcifs.dcerpc.msrpc.srvsvc;
import jcifs.internal.smb1.net.SmbShareInfo;
import jcifs.smb.FileEntry;

public class SmbShareLister extends srvsvc.ShareEnumAll {

    public SmbShareLister(String remoteName) {
        // The server name gets a two-backslash prefix. Level 1 matches the ShareInfoCtr1 container
        // that getShares casts back to.
        super("\\\\" + remoteName, 1, new srvsvc.ShareInfoCtr1(), -1, 0, 0);
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }

    public FileEntry[] getShares() {
        // Call this only after the request has been sent and its reply decoded into info. The cast
        // relies on info still being a ShareInfoCtr1.
        final srvsvc.ShareInfoCtr1 shares = (srvsvc.ShareInfoCtr1) this.info;
        // One entry per share in the container, copying name, type and comment; shares.count
        // bounds the loop.
        final SmbShareEntry[] entries = new SmbShareEntry[shares.count];
        for (int i = 0; i < shares.count; i++) {
            entries[i] = new SmbShareEntry(shares.array[i]);
        }
        return entries;
    }

    /**
     * Copies the fields of one level-1 share record into the protected fields of SmbShareInfo, so
     * callers can see each share as a FileEntry.
     */
    class SmbShareEntry extends SmbShareInfo {
        SmbShareEntry(srvsvc.ShareInfo1 share) {
            netName = share.netname;
            type = share.type;
            remark = share.remark;
        }
    }
}
