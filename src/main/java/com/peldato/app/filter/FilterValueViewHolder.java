/*
 * Holds the label, value text, clear button and bottom line views of a filter value row, each
 * found by id once in the constructor.
 */
package com.peldato.app.filter;

import android.view.View;
import android.widget.TextView;

import com.peldato.app.R;

public class FilterValueViewHolder {
    TextView label;
    TextView value;
    View clearButton;
    View bottomLine;

    FilterValueViewHolder(View view) {
        label = (TextView) view.findViewById(R.id.filter_label);
        value = (TextView) view.findViewById(R.id.filter_value);
        clearButton = view.findViewById(R.id.clear);
        bottomLine = view.findViewById(R.id.filter_bottom_line);
    }
}
