/*
 * Maps the keys of the three button slots shown on each navigation card to one slot constant. A
 * click on any part of a slot, whether its flex container, vector icon, button, text-button
 * container or label field, therefore resolves to the same slot. parse performs the lookup from
 * whatever key the form event reports.
 */
package kd.ai.gai.plugin.card;

enum NavigationButtonKey {
    BUTTONAP_ONE(1, "cardflex_buttonap_one", "vectorap_one", "buttonap_one", "cardflex_txtbtn_one", "txt_button_one"),
    BUTTONAP_TWO(2, "cardflex_buttonap_two", "vectorap_two", "buttonap_two", "cardflex_txtbtn_two", "txt_button_two"),
    BUTTONAP_THREE(3, "cardflex_buttonap_three", "vectorap_three", "buttonap_three", "cardflex_txtbtn_three", "txt_button_three");

    /**
     * id runs 1 to 3 in slot order; parse does not use it.
     */
    private int id;
    private String flexkey;
    private String vectorkey;
    private String buttonkey;
    private String flexTxtButtonKey;

    /**
     * The entry field that holds the slot's label text, written by loadNavigation and reported as
     * the field name on hyperlink clicks.
     */
    private String txtButtonKey;


    NavigationButtonKey(int id, String flexkey, String vectorkey, String buttonkey, String flexTxtButtonKey, String txtButtonKey) {
        this.id = id;
        this.buttonkey = buttonkey;
        this.flexkey = flexkey;
        this.vectorkey = vectorkey;
        this.flexTxtButtonKey = flexTxtButtonKey;
        this.txtButtonKey = txtButtonKey;
    }

    public String getButtonKey() {
        return buttonkey;
    }

    public String getFlexkey() {
        return flexkey;
    }

    public String getVectorkey() {
        return vectorkey;
    }

    public String getFlexTxtButtonKey() {
        return flexTxtButtonKey;
    }

    public String getTxtButtonKey() {
        return txtButtonKey;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans the three constants in order and returns the first whose five keys include one equal
     * to key. For example, "buttonap_three" gives BUTTONAP_THREE. An unknown key gives null, and
     * so does a null key, since equals(null) is false.
     */
    public static NavigationButtonKey parse(String key) {
        NavigationButtonKey[] values = values();
        for (NavigationButtonKey navigationButtonKey : values) {
            if (navigationButtonKey.getButtonKey().equals(key)) {
                return navigationButtonKey;
            }
            if (navigationButtonKey.getFlexkey().equals(key)) {
                return navigationButtonKey;
            }
            if (navigationButtonKey.getVectorkey().equals(key)) {
                return navigationButtonKey;
            }
            if (navigationButtonKey.getFlexTxtButtonKey().equals(key)) {
                return navigationButtonKey;
            }
            if (navigationButtonKey.getTxtButtonKey().equals(key)) {
                return navigationButtonKey;
            }
        }
        return null;
    }
}
