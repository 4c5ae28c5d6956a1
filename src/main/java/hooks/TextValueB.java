/*
 * Subclass of NamedBase that only passes its string value to the superclass constructor.
 */
package hooks;

public class TextValueB extends NamedBase {
    public TextValueB(String value) {
        super(value);
    }
}
