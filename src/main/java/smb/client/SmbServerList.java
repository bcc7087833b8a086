package smb.client;

import core.SmbFileInfo;

import model.SmbFileEntry;

import types.SessionPool;

public class SmbServerList extends SmbServer.ServerBase {

    public SmbServerList(String remoteAddress) {
        super(remoteAddress, 200, 65535,
                new SmbServer.ServerConfig(), new SessionPool(0));

        // Copies the bufferSize that the base constructor set into the config.
        config.bufferSize = bufferSize;
        config.list = new SmbServer.ServerList();
        mode = 0;
        retryCount = 3;
    }

    public SmbFileInfo[] getRootEntries() {
        final SmbServer.ServerList list = (SmbServer.ServerList) config.list;
        // One entry per listed server, each with size 0 and a null third argument; relies on
        // config.list still being a ServerList.
        final SmbFileEntry[] entries = new SmbFileEntry[list.count];
        for (int i = 0; i < list.count; i++) {
            entries[i] = new SmbFileEntry(list.entries[i].name, 0, null);
        }
        return entries;
    }
}
