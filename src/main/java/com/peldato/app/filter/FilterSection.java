/*
 * Groups filter options under a title and a header icon resource. items stays null until setItems
 * is called, and FilterManager finds sections by their title text.
 */
package com.peldato.app.filter;

import java.util.List;

public class FilterSection {

    private String title;
    private int iconRes;
    private List<FilterOption> items;

    public int getIconRes() {
        return iconRes;
    }

    public List<FilterOption> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setItems(List<FilterOption> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
