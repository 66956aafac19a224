/*
 * Lets the user pick meeting attendees from two swipeable lists, internal people on page 0 and
 * external visitors on page 1, with a search box in the custom action bar. Page changes, search
 * text edits and resuming the screen all restart one 500 ms timer on uiHandler. When it fires,
 * loadAttendees either asks DataManager to search the server or, on the external page when
 * external visitors are hidden, reuses the external attendees already selected. Results and
 * loading state reach listeners as AttendeesLoadedEvent and AttendeeLoadEvent posts on the default
 * EventBus. Selections live in the shared AttendeeCache. The add button copies them into
 * BookingSession, adjusts attendee-based extra request quantities and returns the change in count
 * to the caller.
 */
package com.peldato.app.attendee;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.peldato.app.EditBookingRedirectActivity;
import com.peldato.app.R;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.model.Attendee;
import com.peldato.app.model.ConfigSetting;
import com.peldato.app.model.ExtraRequest;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;
import com.peldato.app.login.SessionManager;
import com.peldato.app.widget.UnderlinedTextView;

import java.util.ArrayList;
import java.util.List;

public class AttendeeActivity extends EditBookingRedirectActivity
{
  private UnderlinedTextView internalTab;
  private UnderlinedTextView externalTab;
  private EditText searchEdit;
  private ViewPager pager;
  private TextView addNewView, addButton;
  private Button clearSearchButton;
  /**
   * Latest text from the search field. It starts empty and is sent with every search and to the
   * add new visitor screen.
   */
  private String searchText = "";

  private int selectedCount;
  /**
   * Currently shown pager page, 0 for internal and 1 for external. loadAttendees reads it to pick
   * the attendee type.
   */
  private int pageIndex;

  private View actionBarView, searchLayout, normalLayout;
  private ImageView searchButton;

  /**
   * Message 1 is the only one handled, and it means load the list for the current page and text.
   * Every sender removes any pending 1 before posting a new one, so a burst of changes ends in a
   * single load 500 ms after the last change.
   */
  private Handler uiHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == 1)
      {
        loadAttendees();
      }
    }
  };

  @Override
  protected void onCreate(Bundle data)
  {
    super.onCreate(data);
    // Without a session or data manager, the activity returns right after super.onCreate with no
    // layout set and no listeners attached.
    if (SessionManager.isInstanceMissing() || DataManager.isInstanceNull())
    {
      return;
    }
    if (getSupportActionBar() != null)
    {
      getSupportActionBar().setElevation(0);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_32);
      getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSupportActionBar().setCustomView(R.layout.actionbar_attendee_search);
      actionBarView = getSupportActionBar().getCustomView();
    }
    setContentView(R.layout.activity_attendee);
    pager = (ViewPager) findViewById(R.id.pager);
    // The clear and add buttons, the search field, the search button and both action bar layouts
    // live in the custom action bar view set above, not in the activity's content view.
    clearSearchButton = (Button) actionBarView.findViewById(R.id.clear_search);
    searchEdit = (EditText) actionBarView.findViewById(R.id.search);
    internalTab = (UnderlinedTextView) findViewById(R.id.internal);
    externalTab = (UnderlinedTextView) findViewById(R.id.external);
    addNewView = (TextView) findViewById(R.id.attendee_add_new_layout);
    addButton = (TextView) actionBarView.findViewById(R.id.add_attendees);
    searchLayout = actionBarView.findViewById(R.id.attendee_actionbar_search_layout);
    normalLayout = actionBarView.findViewById(R.id.attendee_actionbar_normal_layout);
    searchButton = (ImageView) actionBarView.findViewById(R.id.attendee_actionbar_search_button);

    pager.setAdapter(new AttendeePagerAdapter(getFragmentManager()));
    internalTab.setSelected(true);
    
    internalTab.setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v)
      {
        pager.setCurrentItem(0, true);
      }
    });
    
    externalTab.setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v)
      {        
        pager.setCurrentItem(1, true);
      }
    });
    
    searchButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Swaps the normal action bar for the search bar, then focuses the field so the keyboard
        // that opens types into it.
        normalLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        AppUtils.showKeyboard(AttendeeActivity.this, searchEdit);
      }
    });
    
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      
      @Override
      public void onPageSelected(int position)
      {
        // Keeps tab selection, tab text colours and the add new visitor row in step with the page,
        // with the row shown only on the external page. It then schedules a reload for the new
        // page.
        pageIndex = position;
        if (pageIndex == 1)
        {
          internalTab.setSelected(false);
          externalTab.setSelected(true);
          externalTab.setTextColor(getResources().getColor(R.color.White));
          internalTab.setTextColor(getResources().getColor(R.color.matrix_actionbar_secondary_text));
          addNewView.setVisibility(View.VISIBLE);
        }
        else
        {
          internalTab.setSelected(true);
          externalTab.setSelected(false);
          externalTab.setTextColor(getResources().getColor(R.color.matrix_actionbar_secondary_text));
          internalTab.setTextColor(getResources().getColor(R.color.White));
          addNewView.setVisibility(View.GONE);
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 500l);
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {

      }

      @Override
      public void onPageScrollStateChanged(int state)
      {

      }
    });

    clearSearchButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        searchEdit.setText("");
      }
    });

    searchEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count)
      {

      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
      {

      }

      @Override
      public void afterTextChanged(Editable editable)
      {
        // The clear button shows only while there is text. Emptying the field still schedules a
        // reload, which searches with empty text.
        searchText = editable.toString();
        if(searchText.isEmpty())
          clearSearchButton.setVisibility(View.GONE);
        else
          clearSearchButton.setVisibility(View.VISIBLE);
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 500l);
      }
    });

    addNewView.setOnClickListener((v) -> {
      // Passes the current search text to the detail screen under the key searchText.
      Intent intent = new Intent(this, AttendeeDetailActivity.class);
      intent.putExtra("searchText", searchText);
      startActivity(intent);
    });

    addButton.setOnClickListener((v) -> {
      // The count is read before clearing because both the quantity update and the result need it.
      // The session's attendees are then replaced by every attendee selected in the cache, in the
      // cache's key order.
      BookingSession session = BookingSession.getInstance();
      int prevAttendees = session.getAttendees().size();
      session.clearAttendees();
      int currentAttendees;
      LongSparseArray<Attendee> selected = AttendeeCache.getInstance().getAttendees();
      currentAttendees = selected.size();
      for (int i = 0; i < selected.size(); i++)
      {
        session.addAttendee(selected.valueAt(i));
      }
      AppUtils.hideKeyboard(this, searchEdit);
      for (ExtraRequest extraRequest : session.getExtraRequests())
      {
        if (extraRequest.getQuantityType() != null && extraRequest.getQuantityType().equals("ATTENDEE"))
        {
          int quantity = extraRequest.getQuantity();
          // follow the new attendee count unless the quantity was set apart from it; a lower one
          // set apart drops only to a count that falls below it
          if ((prevAttendees == quantity) || ((prevAttendees > quantity) && (currentAttendees < quantity)))
          {
            // For example, with 5 attendees before and a quantity of 4, going down to 2 sets the
            // quantity to 2, while going up to 6 keeps 4. A quantity of 3 with 3 attendees before
            // becomes whatever the new count is.
            quantity = currentAttendees;
          }
          extraRequest.setQuantity(quantity);
        }
      }

      Intent dataIntent = new Intent();
      // Signed change in attendee count. For example, 3 before and 5 now gives 2, and removing
      // people gives a negative value.
      dataIntent.putExtra("difference", currentAttendees - prevAttendees);
      setResult(Activity.RESULT_OK, dataIntent);
      finish();
    });
  }

  public static class AttendeePagerAdapter extends FragmentStatePagerAdapter
  {
    public AttendeePagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    private AttendeeListFragment internalFragment,externalFragment;

    @Override
    public int getCount()
    {
      return 2;
    }

    @Override
    public Fragment getItem(int position)
    {
      // Each call builds a fresh fragment whose kind argument equals its position, 0 for internal
      // and 1 for external, matching the tab indexes.
      Bundle bundle = new Bundle();
      switch (position)
      {
        case 0:
          bundle.putInt("kind", 0);
          internalFragment = new AttendeeListFragment();
          internalFragment.setArguments(bundle);
          return internalFragment;
        case 1:
          bundle.putInt("kind", 1);
          externalFragment = new AttendeeListFragment();
          externalFragment.setArguments(bundle);
          return externalFragment;
      }
      // Unreachable while getCount() returns 2.
      return null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // The up button finishes without setResult, so the caller receives Android's default
      // cancelled result, and this path does not touch the booking session.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    updateAddButton();
    uiHandler.removeMessages(1);
    uiHandler.sendEmptyMessageDelayed(1, 500l);
  }

  public void quickScroll(View view)
  {
    // Sends the tapped view's tag text as the letter to scroll to. The view must carry a tag,
    // because toString is called on it.
    de.greenrobot.event.EventBus.getDefault().post(new ScrollToLetterEvent(view.getTag().toString()));
  }

  public void updateAddButton()
  {
    // The label shows the number of attendees selected in the cache, for example ADD (3). The
    // button is disabled at zero, so an empty selection cannot be added.
    selectedCount = AttendeeCache.getInstance().getAttendees().size();
    addButton.setText("ADD (" + selectedCount + ")");
    if (selectedCount > 0)
      addButton.setEnabled(true);
    else
      addButton.setEnabled(false);
  }

  public static <C> List<C> getExternalAttendees(LongSparseArray<C> attendees)
  {
    // Returns null for null input. Otherwise it returns a new list, possibly empty, of the values
    // whose kind is EXTERNAL, in ascending key order. Each value is cast to Attendee, so any other
    // element type throws ClassCastException.
    if (attendees == null)
    {
      return null;
    }
    List<C> list = new ArrayList<>(attendees.size());
    for (int i = 0; i < attendees.size(); i++)
    {
      if (((Attendee) attendees.valueAt(i)).getKind() != null && ((Attendee) attendees.valueAt(i)).getKind().equals("EXTERNAL"))
        list.add(attendees.valueAt(i));
    }
    return list;
  }

  private void loadAttendees()
  {
    // Page 0 searches INTERNAL and page 1 searches EXTERNAL. Any other index leaves the type null.
    String attendeeType = null;
    switch (pageIndex)
    {
      case 0:
        attendeeType = "INTERNAL";
        break;
      case 1:
        attendeeType = "EXTERNAL";
        break;
    }

    ConfigSetting hideExternal = DataManager.getInstance().getConfigSetting("HIDE_EXTERNAL_VISITORS");
    // Short-circuit evaluation means the setting's value is checked only on the external page.
    // When it is true, no server search runs: the search button is hidden, the list is filled with
    // the external attendees already selected, and a load-finished event is posted straight after.
    if (attendeeType != null && attendeeType.equals("EXTERNAL")
            && hideExternal.getValue().equals("true"))
    {
      searchButton.setVisibility(View.INVISIBLE);
      AttendeeCache cache = AttendeeCache.getInstance();
      de.greenrobot.event.EventBus.getDefault().post(new AttendeesLoadedEvent(AttendeeActivity.getExternalAttendees(cache.getAttendees()), pageIndex, searchText));
      AttendeeLoadEvent e = new AttendeeLoadEvent(false);
      de.greenrobot.event.EventBus.getDefault().post(e);
    }
    else
    {
      searchButton.setVisibility(View.VISIBLE);
      // Posts a loading-started event before the request. Both callbacks post a matching finished
      // event, and the error callback marks its event as failed and attaches the error.
      de.greenrobot.event.EventBus.getDefault().post(new AttendeeLoadEvent(true));
      final int requestPage = pageIndex;
      final String requestText = searchText;
      DataManager.getInstance().searchAttendees(searchText, attendeeType, new ServerCallback<List<Attendee>>()
      {
        @Override
        public void onSuccess(List<Attendee> result)
        {
          // The result is labelled with the page and text the request was sent for, not those on
          // screen when it arrives.
          AttendeesLoadedEvent e = new AttendeesLoadedEvent(result, requestPage, requestText);
          de.greenrobot.event.EventBus.getDefault().post(e);
          AttendeeLoadEvent loadEvent = new AttendeeLoadEvent(false);
          de.greenrobot.event.EventBus.getDefault().post(loadEvent);
        }
  
        @Override
        public void onError(MatrixServerError error)
        {
          AttendeeLoadEvent e = new AttendeeLoadEvent(false);
          e.setFailed(true);
          e.setError(error);
          de.greenrobot.event.EventBus.getDefault().post(e);
        }
      });
    }    
  }
  
}
