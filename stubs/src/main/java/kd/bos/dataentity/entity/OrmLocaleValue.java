/* Stand-in for the platform: a multi-language field value; the stand-in has one language. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
