package results;

public final class ResultChecks {
    private ResultChecks() {}

    /** Rethrows when a continuation was resumed with a failure (a Throwable). */
    public static void checkResult(Object result) {
        // Anything that is not a Throwable passes without effect.
        if (result instanceof Throwable) throw sneaky((Throwable) result);
    }

    /**
     * The unchecked cast lets a checked Throwable escape undeclared and unwrapped.
     */
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
