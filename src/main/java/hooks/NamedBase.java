package hooks;

/**
 * Holds the one string its subclasses pass up.
 */
public class NamedBase {
    private final String value;

    public NamedBase(String value) {
        this.value = value;
    }
}
