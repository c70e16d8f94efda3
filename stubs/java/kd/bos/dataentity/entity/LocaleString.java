/* Stand-in for the host platform: a display text. */
package kd.bos.dataentity.entity;

/**
 * A display text in the one locale the stand-in has.
 */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
