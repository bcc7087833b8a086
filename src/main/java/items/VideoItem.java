/*
 * A jupnp video item whose source file path the library can set through ObjectBase.
 */
package items;

/**
 * A local library video item: jupnp's VideoItem with the path of its file.
 */
public class VideoItem extends org.jupnp.support.model.item.VideoItem implements ObjectBase {
    private String filePath;

    @Override
    public void setFilePath(String path) {
        this.filePath = path;
    }
}
