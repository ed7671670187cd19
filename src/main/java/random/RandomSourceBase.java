package random;

import java.util.Random;

/** A source of random number generators. */
public abstract class RandomSourceBase {
    /**
     * Called on every generator() call, so it should be cheap.
     */
    public abstract Random createRandom();

    /**
     * A generator for the calling thread, asked of createRandom on each call, since a source may
     * hand out thread-bound generators that must not be kept.
     */
    public final Random generator() {
        return createRandom();
    }
}
