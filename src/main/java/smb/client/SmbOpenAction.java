package smb.client;

public class SmbOpenAction extends SmbProtocol.OpenRequest {

    public SmbOpenAction(String remoteName, int access, SmbFileHandle fileHandle) {
        // The access argument goes to the request itself; options.access stays 2 for every open.
        super(remoteName, new SmbProtocol.OpenContext(), access, fileHandle);
        params.bufferSize = 24;
        final SmbProtocol.OpenOptions options = new SmbProtocol.OpenOptions();
        // Fixed for every open; only the name and requested access vary per call.
        options.timeout = 12;
        options.access = 2;
        options.disposition = 1;
        options.createOptions = 0;
        params.options = options;
        mode = 0;
        retryCount = 3;
    }
}
