package l1;

/** The unit value: the result of a call that returns nothing. */
public final class h_2 {
    public static final h_2 a = new h_2();

    private h_2() {}
}
