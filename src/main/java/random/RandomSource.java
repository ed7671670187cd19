package random;

import app.random.ThreadLocalRandomSource;

/**
 * Holds only the shared source, and the private constructor stops instances.
 */
public final class RandomSource {
    /** The platform's source: the calling thread's ThreadLocalRandom. */
    public static final RandomSourceBase defaultSource = new ThreadLocalRandomSource();

    private RandomSource() {}
}
