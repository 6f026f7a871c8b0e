/*
 * A static helper that cannot be instantiated; it appends an int and then a closing character to
 * the caller's builder, which keeps the change, and returns the builder's full text.
 */
package text;

public final class TextUtils2 {

    private TextUtils2() {
    }

    /** Appends the value and the closing character, and returns the text built. */
    public static String appendAndClose(StringBuilder builder, int value, char close) {
        return builder.append(value).append(close).toString();
    }
}
