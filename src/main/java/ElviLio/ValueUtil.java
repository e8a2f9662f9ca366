package ElviLio;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Helpers that render values into a {@link ByteArrayBuilder}.
 */
public final class ValueUtil {

    private ValueUtil() {
    }

    public static void appendString(ByteArrayBuilder builder, byte[] data, int offset, int length) {
        builder.append(data, offset, length);
    }

    /**
     * Returns the time of a value that holds none.
     */
    public static long defaultTime() {
        return 0;
    }

    /**
     * Appends the time in milliseconds, in UTC, with English month names.
     */
    public static void formatDate(long millis, String pattern, ByteArrayBuilder builder) {
        builder.append(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)
                .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(millis)));
    }

    /**
     * Appends at most {@code count} bytes as upper-case hex.
     */
    public static void appendHex(byte[] data, int count, ByteArrayBuilder builder) {
        for (int i = 0; i < Math.min(count, data.length); i++) {
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
    }
}
