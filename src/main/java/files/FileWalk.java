package files;

import java.io.File;

/** A walk over a file or folder and everything below it, walked by collections.WalkIterator. */
public final class FileWalk {
    /**
     * Used as given. The iterator lists from here and yields the root last.
     */
    public final File root;

    public FileWalk(File root) {
        this.root = root;
    }
}
