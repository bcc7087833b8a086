/*
 * Opens an LSA policy handle over an existing DCE/RPC connection and closes it at most once. The
 * constructor sends an open request that passes this object as the handle the reply fills, and
 * throws SmbException on a nonzero return code. close sends a close request only while the handle
 * is open.
 */
package smb.client;

import java.io.IOException;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.msrpc.lsarpc;
import jcifs.dcerpc.rpc;
import jcifs.smb.SmbException;

public class SmbFileHandle extends rpc.policy_handle implements AutoCloseable {

    private final DcerpcHandle connection;
    private boolean isOpen;

    public SmbFileHandle(DcerpcHandle connection, String remoteName, int desiredAccess) throws IOException {
        this.connection = connection;
        if (remoteName == null) {
            // A null name is replaced with the two-backslash string before the open request is
            // built.
            remoteName = "\\\\";
        }
        final lsarpc.LsarOpenPolicy2 action = new SmbOpenAction(remoteName, desiredAccess, this);
        this.connection.sendrecv(action);
        if (action.retval != 0) {
            throw new SmbException(action.retval, false);
        }
        isOpen = true;
    }

    @Override
    public synchronized void close() throws IOException {
        if (isOpen) {
            // Clearing the flag before sending means a failed close still leaves the handle marked
            // closed, so a second call does nothing.
            isOpen = false;
            final lsarpc.LsarClose action = new SmbCloseAction(this);
            this.connection.sendrecv(action);
            if (action.retval != 0) {
                throw new SmbException(action.retval, false);
            }
        }
    }
}
