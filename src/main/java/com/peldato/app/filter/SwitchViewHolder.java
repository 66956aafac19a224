/*
 * Holds the label and toggle switch views of a filter switch row, looked up once by id.
 */
package com.peldato.app.filter;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.peldato.app.R;

public class SwitchViewHolder {
    TextView label;
    Switch toggle;

    SwitchViewHolder(View view) {
        label = (TextView) view.findViewById(R.id.filter_label);
        toggle = (Switch) view.findViewById(R.id.toggle);
    }

}
