/*
 * Final class with a private constructor, so it cannot be subclassed and cannot be instantiated
 * from outside.
 */
package hooks;

public final class UtilityHolder {
    private UtilityHolder() {
    }
}
