package smb.client;

import core.SmbException;

import rpc.SmbConnection;
import rpc.SmbResource;

/**
 * Opened by the constructor; close() sends at most one close request.
 */
public class SmbFileHandle extends SmbResource implements AutoCloseable {

    private final SmbConnection connection;
    private boolean isOpen;

    public SmbFileHandle(SmbConnection connection, String remoteName, int desiredAccess) throws SmbException {
        this.connection = connection;
        if (remoteName == null) {
            // A null name is replaced by two backslashes.
            remoteName = "\\\\";
        }
        final SmbProtocol.OpenRequest action = new SmbOpenAction(remoteName, desiredAccess, this);
        this.connection.execute(action);
        // A non-zero status throws, so no object exists for a failed open.
        if (action.status != 0) {
            throw new SmbException(action.status, false);
        }
        isOpen = true;
    }

    @Override
    public synchronized void close() throws SmbException {
        if (isOpen) {
            // Cleared before the request, so a second close() does nothing even if this one
            // throws.
            isOpen = false;
            final SmbProtocol.CloseRequest action = new SmbCloseAction(this);
            this.connection.execute(action);
            final int result = action.status;
            if (result != 0) {
                throw new SmbException(result, false);
            }
        }
    }
}
