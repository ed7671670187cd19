package text;

import java.util.regex.Pattern;

/** A regular expression compiled once, when the holder is made. */
public final class CompiledRegex {
    public final Pattern pattern;

    public CompiledRegex(String regex) {
        // A bad pattern throws PatternSyntaxException here, when the holder is made.
        this.pattern = Pattern.compile(regex);
    }
}
