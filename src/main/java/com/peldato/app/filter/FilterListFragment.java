/*
 * Shows the filter menu as a list and opens an editor for the tapped option. In onCreate it reads
 * the category id from its arguments and passes it to the shared FilterManager before any view is
 * built. Each click looks up the tapped item in the adapter and, for a filter option, opens a
 * date, time, number, duration or location dialog chosen by the option's type.
 */
package com.peldato.app.filter;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldato.app.R;

import timber.log.Timber;

/**
 * Fragment used to display the filter menu view.
 */
public class FilterListFragment extends Fragment {

    private ListView listView;
    /**
     * Used when the "category" argument can't be read, and handed on to the location picker.
     */
    private long categoryId = 1;

    /**
     * Opens a {@code fragment} with a specified {@code tag}.
     */
    private void showFilterDialog(DialogFragment fragment, String tag) {
        // Nothing is shown when the fragment has no fragment manager. commitAllowingStateLoss lets
        // the dialog be added after state was saved, where a plain commit throws
        // IllegalStateException; any other failure is only logged.
        if (getFragmentManager() != null) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(fragment, tag);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Timber.e(e, "Error opening a dialog/fragment.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // With no arguments this throws, the exception is logged, categoryId stays 1 and
            // FilterManager is not told; a missing key gives 0.
            categoryId = getArguments().getLong("category");
            FilterManager.getInstance().setCategoryId(categoryId);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(new FilterListAdapter(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterListAdapter adapter = (FilterListAdapter) listView.getAdapter();
                Object data = adapter.getItem(position);
                // Only FilterOption items react; checkbox, string and switch options fall through
                // and open no dialog.
                if (data instanceof FilterOption) {
                    FilterOption option = (FilterOption) data;
                    if (option.getType() == FilterType.DATE) {
                        DatePickerFragment dialog = new DatePickerFragment();
                        showFilterDialog(dialog, "datePicker");
                    } else if (option.getType() == FilterType.TIME) {
                        TimePickerFragment dialog = new TimePickerFragment();
                        showFilterDialog(dialog, "timePicker");
                    }  else if (option.getType() == FilterType.NUMBER) {
                        NumberPickerFragment dialog = new NumberPickerFragment();
                        showFilterDialog(dialog, "numberPicker");
                    } else if (option.getType() == FilterType.INTERVAL) {
                        DurationPickerFragment dialog = new DurationPickerFragment();
                        showFilterDialog(dialog, "durationPicker");
                    } else if (option.getType() == FilterType.OPTION) {
                        LocationPickerDialog dialog = new LocationPickerDialog();
                        // The location picker reads this "category" value in onCreateDialog, so it
                        // must be set before the dialog is shown.
                        Bundle args = new Bundle();
                        args.putLong("category", categoryId);
                        dialog.setArguments(args);
                        showFilterDialog(dialog, "locationPicker");
                    }
                }
            }
        });
        return view;
    }
}
