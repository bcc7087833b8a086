/*
 * A jupnp audio item whose source file path the library can set through ObjectBase.
 */
package items;

/**
 * A local library audio item: jupnp's AudioItem with the path of its file.
 */
public class AudioItem extends org.jupnp.support.model.item.AudioItem implements ObjectBase {
    private String filePath;

    @Override
    public void setFilePath(String path) {
        this.filePath = path;
    }
}
