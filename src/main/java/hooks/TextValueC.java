/*
 * Subclass of NamedBase that only passes its string value to the superclass constructor.
 */
package hooks;

public class TextValueC extends NamedBase {
    public TextValueC(String value) {
        super(value);
    }
}
