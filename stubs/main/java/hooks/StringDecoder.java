/*
 * Stand-in for the string-hiding runtime, whose string table is not in this repository. It decodes
 * nothing: each id gives back its own number as text, an opaque key that is the same for the same
 * id, and the (Class, n) calls fill nothing.
 */
package hooks;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(int id) {
        return String.valueOf(id);
    }

    public static void init(Class<?> owner, int table) {
    }

    public static void initClass(Class<?> owner, int table) {
    }

    public static void initFields(Class<?> owner, int table) {
    }

    public static void initStrings(Class<?> owner, int table) {
    }

    public static void register(Class<?> owner, int table) {
    }
}
