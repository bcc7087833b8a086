package smb.client;

import jcifs.dcerpc.msrpc.netdfs;
import jcifs.dcerpc.ndr.NdrLong;
import jcifs.internal.smb1.net.SmbShareInfo;
import jcifs.smb.FileEntry;

public class SmbServerList extends netdfs.NetrDfsEnumEx {

    public SmbServerList(String remoteAddress) {
        super(remoteAddress, 200, 65535,
                new netdfs.DfsEnumStruct(), new NdrLong(0));

        // Copies the level that the base constructor set into the enum struct.
        info.level = level;
        info.e = new netdfs.DfsEnumArray200();
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }

    public FileEntry[] getRootEntries() {
        final netdfs.DfsEnumArray200 list = (netdfs.DfsEnumArray200) info.e;
        // One entry per listed DFS root, each with type 0 and no remark; relies on
        // info.e still being a DfsEnumArray200.
        final SmbShareInfo[] entries = new SmbShareInfo[list.count];
        for (int i = 0; i < list.count; i++) {
            entries[i] = new SmbShareInfo(list.s[i].dfs_name, 0, null);
        }
        return entries;
    }
}
