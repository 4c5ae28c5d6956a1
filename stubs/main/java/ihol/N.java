/*
 * Stand-in for the string-hiding runtime under this name: hands on to hooks.StringDecoder.
 */
package ihol;

import hooks.StringDecoder;

public final class N {
    private N() {
    }

    public static String a(int id) {
        return StringDecoder.decode(id);
    }

    public static void a(Class<?> owner, int table) {
        StringDecoder.init(owner, table);
    }
}
