/*
 * Builds short ids from the millisecond clock in base 64, appending a counter for ids that share a
 * millisecond.
 */
package app.id;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ShortIdGenerator {
    private static char[] alphabet =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_"
                    .toCharArray();
    private static int base = alphabet.length;
    private static String lastPrefix;
    private static int counter = 0;

    private static Map<Character, Integer> digitIndex = new HashMap<>(base);

    static {
        for (int i = 0; i < base; i++) digitIndex.put(alphabet[i], i);
    }

    /**
     * Takes the lowest base-64 digit on each pass and prepends it; the do-while emits one digit
     * even for 0, e.g. 0 gives "0" and 65 gives "11".
     */
    public static String encode(long i) {
        StringBuilder builder = new StringBuilder();
        do {
            builder.insert(0, alphabet[(int) (i % base)]);
            i /= base;
        } while (i > 0);
        return builder.toString();
    }

    public static String nextId() {
        String s = encode(new Date().getTime());
        // The first id in a millisecond is the bare time; later ids in the same millisecond get
        // ".0", ".1" and so on.
        if (!s.equals(lastPrefix)) {
            counter = 0;
            lastPrefix = s;
            return s;
        } else {
            return s + "." + encode(counter++);
        }
    }
}
