/*
 * One process-wide list; getFolders returns the list itself, not a copy, so changes through it are
 * seen by every caller.
 */
package folders;

import java.io.File;
import java.util.ArrayList;

/**
 * The folders the user shares through the local library (java.io.File entries).
 */
public class FolderRegistry {
    private static final ArrayList<File> folders = new ArrayList<>();

    public static ArrayList<File> getFolders() {
        return folders;
    }
}
