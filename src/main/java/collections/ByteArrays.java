package collections;

import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {}

    /** The bytes from start (inclusive) to end (exclusive). */
    public static byte[] copyOfRange(byte[] bytes, int start, int end) {
        // An end past the length pads with zeros, and a start beyond the end throws.
        return Arrays.copyOfRange(bytes, start, end);
    }
}
