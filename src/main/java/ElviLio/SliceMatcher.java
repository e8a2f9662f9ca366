package ElviLio;

import java.util.regex.Pattern;

/**
 * Matches record keys against slicing keys.
 */
public final class SliceMatcher {

    private SliceMatcher() {
    }

    /**
     * Tells whether the whole key matches the regular expression; a null key or pattern never matches.
     */
    public static boolean matches(String pattern, String key) {
        return pattern != null && key != null && Pattern.matches(pattern, key);
    }
}
