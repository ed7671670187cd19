package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charsets the plugins encode and decode text with. */
public final class TextCharsets {
    /**
     * The JDK constant, so there is no lookup by name and no unsupported-charset exception.
     */
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private TextCharsets() {}
}
