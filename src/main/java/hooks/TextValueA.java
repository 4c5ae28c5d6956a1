/*
 * Subclass of NamedBase that only passes its string value to the superclass constructor.
 */
package hooks;

public class TextValueA extends NamedBase {
    public TextValueA(String value) {
        super(value);
    }
}
