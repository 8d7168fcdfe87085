/* Stand-in for the platform: a text in several languages; the stand-in has one. */
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
