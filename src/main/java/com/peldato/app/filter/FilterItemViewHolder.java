/*
 * Holds the label, checkbox, bottom line and icon views of one filter item row, each looked up by
 * id once in the constructor; a missing id leaves its field null.
 */
package com.peldato.app.filter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldato.app.R;

public class FilterItemViewHolder {
    TextView label;
    CheckBox checkBox;
    View bottomLine;
    ImageView icon;

    FilterItemViewHolder(View view) {
        label = (TextView) view.findViewById(R.id.filter_label);
        checkBox = (CheckBox) view.findViewById(R.id.filter_checkbox);
        bottomLine = view.findViewById(R.id.filter_bottom_line);
        icon = (ImageView) view.findViewById(R.id.filter_icon);
    }
}
