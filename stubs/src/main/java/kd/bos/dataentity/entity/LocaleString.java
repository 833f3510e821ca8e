/* Stand-in for the host platform: a text held per language; the stand-in has one language. */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private String value;

    public LocaleString() {
    }

    /**
     * Ignores lang, where the platform's LocaleString stores the text under that language.
     */
    public LocaleString(String lang, String value) {
        this(value);
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return value;
    }

    @Override
    public String getLocaleValue_en() {
        return value;
    }
}
