/*
 * A jupnp Item given the plain "object.item" class in its constructor, so it is listed as a
 * generic item rather than audio, video or image; its file path is set through ObjectBase.
 */
package items;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.Item;

/**
 * A plain file in a shared folder, as a generic "object.item".
 */
public class FolderItem extends Item implements ObjectBase {
    private String filePath;

    public FolderItem() {
        setClazz(new DIDLObject.Class("object.item"));
    }

    @Override
    public void setFilePath(String path) {
        this.filePath = path;
    }
}
