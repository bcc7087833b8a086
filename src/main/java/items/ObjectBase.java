/*
 * Lets the source path be set on any of the item classes without knowing which one it is.
 */
package items;

/**
 * A DIDL item of the local library that knows the file it was made from.
 */
public interface ObjectBase {
    void setFilePath(String path);
}
