/*
 * Stand-in for the string-hiding runtime under this name: hands on to StringDecoder.
 */
package hooks;

public final class X {
    private X() {
    }

    public static String a(int id) {
        return StringDecoder.decode(id);
    }

    public static void a(Class<?> owner, int table) {
        StringDecoder.init(owner, table);
    }
}
