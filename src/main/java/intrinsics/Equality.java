package intrinsics;

import java.util.Objects;

public final class Equality {
    private Equality() {}

    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object first, Object second) {
        // Calls the first argument's equals, so strings compare by content, not identity.
        return Objects.equals(first, second);
    }
}
