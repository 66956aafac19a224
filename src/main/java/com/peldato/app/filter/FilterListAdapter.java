/*
 * Flattens FilterManager's sections into one row list, each section followed by its options, and
 * picks one of four row layouts per entry: header, checkbox, switch, or a value row for every
 * other option type. Rows are inflated only when no recycled view is given, with a holder stored
 * as the view's tag, and are rebound on every call. notifyDataSetChanged rebuilds the flat list
 * from loadSections before redrawing, so positions match the latest sections. Value and checkbox
 * rows write to FilterManager or the option and then call FilterActivity.refreshFilters, so the
 * context must be that activity.
 */
package com.peldato.app.filter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldato.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of the filter screen: each FilterSection of FilterManager.loadSections() as a header,
 * followed by its options.
 */
public class FilterListAdapter extends BaseAdapter {

    /**
     * View type codes; they must stay between 0 and getViewTypeCount() minus one so that ListView
     * hands back a recycled row of the right layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_VALUE = 1;
    private static final int TYPE_CHECKBOX = 2;
    private static final int TYPE_SWITCH = 3;

    private Context context;
    /**
     * Mixed list of FilterSection and FilterOption objects; getItemViewType tells them apart by
     * class.
     */
    private List<Object> items = new ArrayList<>();

    public FilterListAdapter(Context context) {
        this.context = context;
        loadItems();
    }

    private void loadItems() {
        items.clear();
        List<FilterSection> sections = FilterManager.getInstance().loadSections();
        if (sections != null) {
            for (FilterSection section : sections) {
                items.add(section);
                if (section.getItems() != null) {
                    items.addAll(section.getItems());
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding first means an added or removed option shifts the positions before the
        // ListView asks for them again.
        loadItems();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different row after a reload that shifts
        // entries.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Anything that is not a section is cast to FilterOption, so the list may hold only these
        // two kinds.
        if (item instanceof FilterSection) {
            return TYPE_HEADER;
        }
        FilterType type = ((FilterOption) item).getType();
        if (type == FilterType.CHECKBOX) {
            return TYPE_CHECKBOX;
        } else if (type == FilterType.SWITCH) {
            return TYPE_SWITCH;
        }
        // DATE, TIME, INTERVAL, NUMBER, OPTION and any other type share the value row.
        return TYPE_VALUE;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                return getHeaderView((FilterSection) items.get(position), view, parent);
            case TYPE_CHECKBOX:
                return getCheckBoxView((FilterOption) items.get(position), view, parent);
            case TYPE_SWITCH:
                return getSwitchView((FilterOption) items.get(position), view, parent);
            default:
                return getValueView(position, view, parent);
        }
    }

    private View inflate(int layout, ViewGroup parent) {
        // The context is cast to Activity for its inflater; the parent supplies layout params
        // only, and the row is not attached to it.
        return ((Activity) context).getLayoutInflater().inflate(layout, parent, false);
    }

    private View getHeaderView(FilterSection section, View view, ViewGroup parent) {
        if (view == null) {
            view = inflate(R.layout.row_filter_header, parent);
            view.setTag(new FilterHeaderViewHolder(view));
        }
        FilterHeaderViewHolder holder = (FilterHeaderViewHolder) view.getTag();
        holder.title.setText(section.getTitle());
        holder.icon.setImageResource(section.getIconRes());
        return view;
    }

    private View getValueView(int position, View view, ViewGroup parent) {
        final FilterOption option = (FilterOption) items.get(position);
        if (view == null) {
            view = inflate(R.layout.row_filter_value, parent);
            view.setTag(new FilterValueViewHolder(view));
        }
        FilterValueViewHolder holder = (FilterValueViewHolder) view.getTag();
        holder.label.setText(option.getTitle());
        holder.value.setText(option.getValue());
        // INVISIBLE rather than GONE keeps the button's space in the row whether or not the filter
        // is set.
        holder.clearButton.setVisibility(isSet(option) ? View.VISIBLE : View.INVISIBLE);
        // The listener is replaced on every bind, so a recycled row clears the option it now
        // shows, not the one it showed before.
        holder.clearButton.setOnClickListener(v -> {
            clear(option);
            ((FilterActivity) context).refreshFilters();
        });
        // No line under the last row of a section.
        boolean lastInSection = position + 1 == items.size() || items.get(position + 1) instanceof FilterSection;
        // A row is last when it ends the list or the next entry is a header; with header, A, B,
        // header, the row B gets no line.
        holder.bottomLine.setVisibility(lastInSection ? View.GONE : View.VISIBLE);
        return view;
    }

    private View getCheckBoxView(final FilterOption option, View view, ViewGroup parent) {
        if (view == null) {
            view = inflate(R.layout.row_filter_checkbox, parent);
            view.setTag(new FilterItemViewHolder(view));
        }
        FilterItemViewHolder holder = (FilterItemViewHolder) view.getTag();
        holder.label.setText(option.getTitle());
        // A non-zero kind is used as a drawable resource id for the icon; zero hides the icon but
        // keeps its space.
        if (option.getKind() != 0) {
            holder.icon.setImageResource(option.getKind());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        // The listener is dropped first, so that binding a recycled row does not change an option.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(option.isSelected());
        // Ticking updates the option object itself and then refreshes the screen, which rebuilds
        // the list.
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> {
            option.setSelected(checked);
            ((FilterActivity) context).refreshFilters();
        });
        // Here the option's own isLast decides the divider, unlike value rows, which look at the
        // next entry.
        holder.bottomLine.setVisibility(option.isLast() ? View.GONE : View.VISIBLE);
        return view;
    }

    private View getSwitchView(final FilterOption option, View view, ViewGroup parent) {
        if (view == null) {
            view = inflate(R.layout.row_filter_switch, parent);
            view.setTag(new SwitchViewHolder(view));
        }
        SwitchViewHolder holder = (SwitchViewHolder) view.getTag();
        holder.label.setText(option.getTitle());
        // Same listener detach as for checkboxes; a switch changes only its option and does not
        // refresh the screen.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(option.isSelected());
        holder.toggle.setOnCheckedChangeListener((button, checked) -> option.setSelected(checked));
        return view;
    }

    /**
     * True when the row's filter narrows the search, so that its clear button is worth showing.
     */
    private boolean isSet(FilterOption option) {
        FilterManager manager = FilterManager.getInstance();
        switch (option.getType()) {
            case DATE:
                // A date counts as set only when it is not today, so clearing it back to today
                // hides the button.
                return manager.getDate() != null && !manager.isToday(manager.getDate());
            case TIME:
                return manager.isTimeSelected();
            case INTERVAL:
                return manager.isDateSelected();
            case NUMBER:
                return manager.getNumberOfPeople() > 0;
            case OPTION:
                // Any selected location counts as a narrowed search.
                return manager.getLocations().size() > 0;
            default:
                return false;
        }
    }

    private void clear(FilterOption option) {
        FilterManager manager = FilterManager.getInstance();
        switch (option.getType()) {
            case DATE:
                // Clearing the date resets it to now, which isSet then reads as unset.
                manager.setDate(new Date());
                break;
            case TIME:
                // The user's time choice is dropped first, and then FilterManager is asked to
                // recompute its time.
                manager.setTimeSelected(false);
                manager.updateTime();
                break;
            case INTERVAL:
                // Interval returns to index 0 and its flag is cleared, so the row shows Any again.
                manager.setInterval(0);
                manager.setDateSelected(false);
                break;
            case NUMBER:
                // Zero means no limit on the number of people.
                manager.setNumberOfPeople(0);
                break;
            case OPTION:
                manager.clearLocations();
                break;
            default:
                break;
        }
    }
}
