package com.keytree.swipemenulistview;

/**
 * Stand-in for the SwipeMenuListView library (not served by any registry here): builds the menu of
 * one row. SwipeMenuListView calls it each time it binds a row, with the row's view type set.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
