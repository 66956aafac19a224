/*
 * Describes one row of the filter menu: a title, the value text shown beside it, and a type that
 * decides which dialog the list opens. Facility rows also carry the facility id, an icon resource
 * in kind, a selected flag read by hasActiveFilters, and last, which is set on the final facility.
 */
package com.peldato.app.filter;

public class FilterOption {

    private String title;
    private String value;

    private FilterType type;
    private boolean last;
    private boolean selected;
    private long id;
    private int kind;

    public FilterOption(String title, FilterType type) {
        this.title = title;
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getKind() {
        return kind;
    }


    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public FilterType getType() {
        return type;
    }

    public boolean isLast() {
        return last;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
