/* Stand-in for the platform: a text in the one language of the stand-in. */
package kd.bos.dataentity.entity;


public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
