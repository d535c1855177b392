package kd.bos.form;

/**
 * Stand-in for the host platform: the inline size of a form that opens; nothing is laid out here, so it is only kept.
 */
public class StyleCss {
    private String height;
    private String width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
