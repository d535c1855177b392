package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform: a text in several languages; here the one language.
 */
public class LocaleString implements java.io.Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
