package text;

public final class Strings {
    private Strings() {}

    /** True when the text is empty or holds only white space. */
    public static boolean isBlank(String text) {
        // An empty string answers true, because allMatch over no characters is true.
        return text.chars().allMatch(Character::isWhitespace);
    }
}
