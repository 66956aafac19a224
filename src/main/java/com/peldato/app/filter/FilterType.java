/*
 * Kinds of filter row; the list fragment picks a dialog by type.
 */
package com.peldato.app.filter;

public enum FilterType{
    DATE,
    TIME,
    INTERVAL,
    STRING,
    OPTION,
    NUMBER,
    CHECKBOX,
    SWITCH;
}
