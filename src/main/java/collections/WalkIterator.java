package collections;

import files.FileWalk;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Yields everything below a walk's root, each folder's contents before the folder itself and the
 * root last, so deleting in this order empties each folder before it is deleted.
 */
public final class WalkIterator implements Iterator<File> {
    /**
     * Filled once by the constructor and only drained afterwards.
     */
    private final ArrayDeque<File> order = new ArrayDeque<>();

    /**
     * The whole tree is listed here, up front, so files made or removed later are not seen.
     */
    public WalkIterator(FileWalk walk) {
        add(walk.root);
    }

    /**
     * Depth first. listFiles answers null for a plain file or an unreadable folder, which then
     * adds only itself.
     */
    private void add(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) add(child);
        }
        order.add(file);
    }

    @Override
    public boolean hasNext() {
        return !order.isEmpty();
    }

    @Override
    public File next() {
        // Throws NoSuchElementException once the order is empty.
        return order.remove();
    }
}
