/*
 * Builds one node of a collapsible location tree: a header row with label, check box and expand
 * icon, above a vertical container holding nested nodes added through addChildItem. Tapping the
 * row opens or closes that container when it has children, and then reports the tap to the
 * listener. Ticking the box adds or removes the bound location in the shared LocationSelection
 * singleton. After each bind and each tick, the listener learns whether that selection is empty,
 * so the listener must be set before bind for the first report to arrive.
 */
package com.peldato.app.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldato.app.R;
import com.peldato.app.model.Location;

/**
 * One location of the location picker: a row with its name and a check box, followed by the rows
 * of the locations inside it, which a tap on the row shows or hides. Ticks go to LocationSelection.
 */
public class LocationTreeView extends LinearLayout {

    /**
     * Callbacks to the picker: a tap on any row passes that row's node, and onAnywhereChanged gets
     * true exactly when LocationSelection holds no locations.
     */
    public interface OnLocationClickedListener {
        void onLocationClicked(View view);

        void onAnywhereChanged(boolean isAnywhere);
    }

    private OnLocationClickedListener listener;
    private Location location;
    private LinearLayout childLayout;
    private TextView label;
    private CheckBox checkBox;
    private View expandIcon;
    private int level;

    public LocationTreeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The row comes first, so that findViewById(R.id.location_text) finds this level's label.
        View row = LayoutInflater.from(context).inflate(R.layout.row_location_tree, this, false);
        addView(row);
        label = (TextView) row.findViewById(R.id.location_text);
        checkBox = (CheckBox) row.findViewById(R.id.location_checkbox);
        expandIcon = row.findViewById(R.id.location_expand);

        childLayout = new LinearLayout(context);
        childLayout.setOrientation(VERTICAL);
        // Children start hidden, so the first tap on a row that has children shows them.
        childLayout.setVisibility(GONE);
        addView(childLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        row.setOnClickListener(v -> {
            // A row without children never toggles, so a tap on a leaf only reaches the listener.
            // The icon turns 180 degrees while the children are open and back to 0 when they
            // close.
            if (childLayout.getChildCount() > 0) {
                boolean expand = childLayout.getVisibility() != VISIBLE;
                childLayout.setVisibility(expand ? VISIBLE : GONE);
                expandIcon.setRotation(expand ? 180 : 0);
            }
            if (listener != null) {
                listener.onLocationClicked(LocationTreeView.this);
            }
        });
    }

    public void setOnLocationClickedListener(OnLocationClickedListener listener) {
        this.listener = listener;
    }

    public void bind(Location location, LinearLayout parent) {
        this.location = location;
        label.setText(location.getName());

        LocationSelection selection = LocationSelection.getInstance();
        // Detaching the listener before setChecked stops the restored tick from calling
        // addLocation or removeLocation again, for example when rebinding a row that is already
        // selected.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selection.getLocations().get(location.getId()) != null);
        // The lambda reads this.location when the box is ticked, so the box always acts on the
        // location bound last.
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                LocationSelection.getInstance().addLocation(this.location);
            } else {
                LocationSelection.getInstance().removeLocation(this.location);
            }
            notifyAnywhere();
        });
        // The dialog leaves the Anywhere box to the rows.
        notifyAnywhere();
    }

    private void notifyAnywhere() {
        if (listener != null) {
            listener.onAnywhereChanged(LocationSelection.getInstance().getLocations().size() == 0);
        }
    }

    public void addChildItem(LocationTreeView child) {
        // Showing the icon marks the row as a parent, while the click handler checks childLayout's
        // count on its own before toggling.
        childLayout.addView(child);
        expandIcon.setVisibility(VISIBLE);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
