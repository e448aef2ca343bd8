package com.fenmetia.so;

/**
 * One row of a checklist (MyInterests): a code shown beside the name, the name, and whether it is ticked.
 */
public class Country {

    String code;
    String name;
    boolean selected;

    public Country(String code, String name, boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
