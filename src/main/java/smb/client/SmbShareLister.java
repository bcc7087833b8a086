package smb.client;

import core.SmbFileInfo;

import model.SmbFileEntry;

public class SmbShareLister extends SmbShare.ShareBase {

    public SmbShareLister(String remoteName) {
        // Two backslashes are prefixed to the given server name.
        super("\\\\" + remoteName, 1, new SmbShare.ShareState(), -1, 0, 0);
        mode = 0;
        retryCount = 3;
    }

    public SmbFileInfo[] getShares() {
        final SmbShare.ShareState state = (SmbShare.ShareState) this.state;
        // One entry per share in the state, copying name, type and comment; state.count bounds the
        // loop.
        final SmbShareEntry[] entries = new SmbShareEntry[state.count];
        for (int i = 0; i < state.count; i++) {
            entries[i] = new SmbShareEntry(state.entries[i]);
        }
        return entries;
    }

    class SmbShareEntry extends SmbFileEntry {
        SmbShareEntry(SmbShare.ShareInfo share) {
            name = share.name;
            type = share.type;
            comment = share.comment;
        }
    }
}
