/*
 * A jupnp image item whose source file path the library can set through ObjectBase.
 */
package items;

/**
 * A local library image item: jupnp's ImageItem with the path of its file.
 */
public class ImageItem extends org.jupnp.support.model.item.ImageItem implements ObjectBase {
    private String filePath;

    @Override
    public void setFilePath(String path) {
        this.filePath = path;
    }
}
