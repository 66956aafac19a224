/*
 * Renders one page of search results and reacts to three bus events. A result list replaces the
 * adapter if its page index matches this page's kind; a load event toggles the spinner and may
 * show an error dialog; a letter event scrolls the current list. Registration spans onStart to
 * onStop, so only started pages receive events.
 */
package com.peldato.app.attendee;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.R;
import com.peldato.app.model.Attendee;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

import java.util.List;

/**
 * One page of AttendeeActivity: the internal (kind 0) or external (kind 1) people found by the
 * last search. It listens on the event bus for the results, the loading state and the letter
 * index.
 */
public class AttendeeListFragment extends Fragment
{
  private int kind;
  private ListView listView;
  private View progressView;
  private TextView emptyView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Requires an arguments bundle; a missing bundle throws here, and a missing "kind" key reads
    // as 0, the internal page.
    kind = getArguments().getInt("kind");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_attendee_list, container, false);
    listView = (ListView) view.findViewById(R.id.attendee_list);
    progressView = view.findViewById(R.id.attendee_progress);
    emptyView = (TextView) view.findViewById(R.id.attendee_empty);
    // With no adapter or an empty result, the ListView shows this text view in its place.
    listView.setEmptyView(emptyView);
    return view;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop()
  {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  public void onEvent(AttendeesLoadedEvent event)
  {
    if (event.getPageIndex() != kind)
    {
      return;
    }
    listView.setAdapter(new AttendeeListAdapter(getActivity(), event.getAttendees(), kind));
  }

  public void onEvent(AttendeeLoadEvent event)
  {
    // The spinner follows every load event on every registered page, whichever page the search was
    // for.
    progressView.setVisibility(event.isLoading() ? View.VISIBLE : View.GONE);
    // Both pages hear the failure; only the page in view (set by the pager) shows it.
    if (event.isFailed() && getUserVisibleHint())
    {
      Bundle args = new Bundle();
      args.putString("Title", "Server Error");
      args.putString("Message", event.getError().getMessage());
      ConfirmDialogFragment dialog = new ConfirmDialogFragment();
      dialog.setArguments(args);
      try
      {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, "Dialog");
        ft.commitAllowingStateLoss();
      }
      catch (Exception e)
      {
        Timber.e(e, "Error opening a dialog.");
      }
    }
  }

  public void onEvent(ScrollToLetterEvent event)
  {
    if (listView.getAdapter() == null)
    {
      return;
    }
    // Case-insensitive prefix match over the rows in order, preferring the sort name. For example,
    // letter "M" becomes "m" and selects the first row whose sort name, or name if it has none,
    // starts with m. No match leaves the position unchanged. Each item must be an Attendee.
    String letter = event.getLetter().toLowerCase();
    for (int i = 0; i < listView.getAdapter().getCount(); i++)
    {
      Attendee attendee = (Attendee) listView.getAdapter().getItem(i);
      String name = attendee.getSortName() != null ? attendee.getSortName() : attendee.getName();
      if (name != null && name.toLowerCase().startsWith(letter))
      {
        listView.setSelection(i);
        return;
      }
    }
  }
}
