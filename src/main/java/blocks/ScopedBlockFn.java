package blocks;

/** The block handed to a SuspendFunction. */
public interface ScopedBlockFn {
}
