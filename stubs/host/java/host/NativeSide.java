/*
 * Stand-in for the native side (the game engine and the protection library, which are not here):
 * every native call that reaches it through the Robolectric shadows in this folder prints one line
 * on standard output, "native: class.method(arguments)", and is kept in calls.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class NativeSide {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private NativeSide() {
    }

    /** Records the call and returns result, the value the native side answers with. */
    static <T> T call(T result, String owner, String method, Object... args) {
        String line = owner + "." + method + Arrays.deepToString(args).replaceFirst("^\\[(.*)]$", "($1)");
        calls.add(line);
        System.out.println("native: " + line);
        return result;
    }
}
