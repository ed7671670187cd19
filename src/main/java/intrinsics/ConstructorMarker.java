package intrinsics;

/** Marks the synthetic constructors of companions; never made. */
public final class ConstructorMarker {
    /**
     * Private and never called, so a marker argument can only be null.
     */
    private ConstructorMarker() {}
}
