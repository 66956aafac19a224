/*
 * Flattens a list of bookings into one list view of day headers, each followed by that day's
 * bookings. rebuildSections derives the sorted headers and a per-day grouping from the booking
 * list, and getCount, getItem, getItemViewType and getView all index into that flattened order, so
 * it must be rerun whenever the list changes, as both remove methods do. Booking rows look up
 * their location and categories in the shared DataManager to pick icon, colour, title and status
 * badge, and fall back to an error row when the location or its kind is missing.
 */
package com.peldato.app.booking;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.model.Booking;
import com.peldato.app.model.Category;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationKind;
import com.peldato.app.network.DataManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import timber.log.Timber;

/**
 * Booking list adapter which deals with section headers and specific booking cells in the listview
 */
public class BookingListAdapter extends BaseAdapter {
  private DateFormat timeFormat;
  /**
   * Header text format; its output is also the key of bookingsByDay and is parsed back in
   * createHeaderView, so changing it changes both.
   */
  private DateFormat dayFormat;
  /**
   * Compact day key whose digits run year, then month, then day, so sorting the keys as strings
   * puts the days in date order.
   */
  private DateFormat keyFormat;
  private Activity activity;

  /**
   * Held by reference, not copied, so removals made here change the list the caller passed in.
   */
  private List<Booking> bookings;
  /**
   * Header strings in date order; each one is a key of bookingsByDay.
   */
  private List<String> dayHeaders;
  private Map<String, List<Booking>> bookingsByDay;
  private DataManager store;

  public BookingListAdapter(Activity context, List<Booking> bookings) {
    // "hh" is a 12-hour clock to go with the "a" marker, e.g. "02:30 PM".
    this.timeFormat = new SimpleDateFormat("hh:mm a", Locale.UK);
    this.dayFormat = new SimpleDateFormat("EEE d MMMM yyyy", Locale.UK);
    this.keyFormat = new SimpleDateFormat("yyMMdd", Locale.UK);
    this.store = DataManager.getInstance();

    this.activity = context;
    this.bookings = bookings;
    // Headers and groups must exist before the first getCount call.
    rebuildSections();
  }

  /**
   * Collects one key per distinct start day, sorts them, turns each into a header string, then
   * groups bookings under the header whose text matches their own start day; the set drops
   * duplicate days, so two bookings on the same day share one header.
   */
  private void rebuildSections() {
    Set<String> keys = new HashSet<String>();
    for (Booking booking : bookings) {
      keys.add(keyFormat.format(booking.getTimeFrom()));
    }
    String[] sortedKeys = keys.toArray(new String[0]);
    Arrays.sort(sortedKeys);

    dayHeaders = new ArrayList<String>();
    for (int i = 0; i < sortedKeys.length; i++) {
      try {
        // Parsing the key yields midnight of that day, which dayFormat then renders as the header
        // text.
        Date date = keyFormat.parse(sortedKeys[i]);
        dayHeaders.add(dayFormat.format(date));
      } catch (ParseException e) {
        // A key that fails to parse is logged and gets no header.
        Timber.e(e);
      }
    }

    bookingsByDay = new HashMap<String, List<Booking>>();
    // Scans every booking for every header, so within a day the bookings keep their order from the
    // list.
    for (String date : dayHeaders) {
      for (Booking booking : bookings) {
        if (date.equals(dayFormat.format(booking.getTimeFrom()))) {
          List<Booking> bookings = bookingsByDay.get(date);
          if (bookings == null) {
            bookings = new ArrayList<Booking>();
            bookingsByDay.put(date, bookings);
          }
          bookings.add(booking);
        }
      }
    }
  }

  /**
   * Gives a plain error row; getView passes null here, so a fresh one is inflated rather than a
   * booking row being reused.
   */
  private View createErrorView(int position, View convertView, ViewGroup parent) {
    if(convertView == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      convertView = inflater.inflate(R.layout.row_booking_error, parent, false);
    }
    return convertView ;
  }

  private View createHeaderView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      convertView = inflater.inflate(R.layout.row_booking_header, parent, false);
    }
    HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
    if (holder == null) {
      holder = new HeaderViewHolder(convertView);
      convertView.setTag(holder);
    }
    // At a header position the item is the header string itself.
    String dateString = (String) getItem(position);

    String displayDateString = dateString ;
    try {
      // The header text is parsed back into a date only to test whether it is today; if parsing
      // fails the plain header is shown.
      Date date = dayFormat.parse(dateString);
      Calendar dateCal = Calendar.getInstance();
      Calendar nowCal = Calendar.getInstance();

      dateCal.setTime(date);
      // Year and day of year are both compared because day of year alone repeats every year.
      boolean isToDay = dateCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
              dateCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR) ;
      if( isToDay )
        displayDateString = "Today (" + dateString + ")";

    }
    catch ( ParseException pe ){
      Timber.e( pe, "Non fatal error." );
    }

    holder.headerText.setText(displayDateString);

    return convertView;
  }

  /**
   * Drops each booking whose group has this id, skipping bookings with no group, then rebuilds the
   * sections so a day left empty loses its header.
   */
  public void removeByGroupId(long id) {
    for (Iterator<Booking> iterator = bookings.iterator(); iterator.hasNext();) {
      Booking next = iterator.next();
      if (next.getBookingGroup() != null && next.getBookingGroup().getId() == id) {
        iterator.remove();
      }
    }
    rebuildSections();
  }

  /**
   * Drops each booking with this id, then rebuilds the sections so a day left empty loses its
   * header.
   */
  public void removeById(long id) {
    for (Iterator<Booking> iterator = bookings.iterator(); iterator.hasNext();) {
      Booking next = iterator.next();
      if (next.getId() == id) {
        iterator.remove();
      }
    }
    rebuildSections();
  }

  @Override
  public int getCount() {
    // One row per booking plus one per day; for example two days holding three bookings give five
    // rows.
    return bookings.size() + dayHeaders.size();
  }

  @Override
  public Object getItem(int position) {
    try {
      // Walks the sections, subtracting each header and its bookings from position until it lands
      // inside one: with day A holding two bookings and day B one, position 0 is A, 2 is A's
      // second booking, 3 becomes 0 and gives B, and 5 runs past the end and returns null.
      for (int i = 0; i < dayHeaders.size(); i++) {

        String day = dayHeaders.get(i);

        // This is a header
        if (position == 0) {
          return day;
        }

        // Selection is within this date section
        List<Booking> bookings = bookingsByDay.get(day);
        if (position <= bookings.size()) {
          return bookings.get(position - 1);
        }

        // Move along
        position = position - (bookings.size() + 1);
      }
    } catch (Exception e) {
      // Any failure while walking the sections gives null, which getItemViewType maps to
      // IGNORE_ITEM_VIEW_TYPE.
      return null;
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are just row positions, so they shift whenever the sections are rebuilt.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Covers the types 0 to 6 returned by getItemViewType; getView inflates the same booking
    // layout for types 1 to 6, so these only keep the recycling pools apart.
    return 7;
  }

  @Override
  public int getItemViewType(int position) {
    // Headers are type 0; bookings get 1 to 6 from whether they can end early, whether check-in is
    // allowed and, when the location requires proximity for check-in, whether a beacon was found.
    Object item = getItem(position);
    if (item instanceof String) {
      return 0;
    }

    Booking booking = (Booking) getItem(position);
    if( booking != null ) {
      if ( booking.getPossibleActions() != null )
      {
        // End-early with check-in allowed is type 2, dropping to 5 when proximity is required and
        // no beacon was found; end-early alone is type 3.
        if(booking.getPossibleActions().isEndEarly() && booking.getCheckInStatus().equals("ALLOWED"))
        {
          Location l = DataManager.getInstance().getBookingLocationById( booking.getLocationId() ) ;
          if( l != null && l.getBookingSettings() != null && l.getBookingSettings().getCheckIn() != null && l.getBookingSettings().getCheckIn().isProximityRequired())
          {
            if( booking.hasFoundProximityBeacon() )
              return 2 ;
            else
              return 5 ;
          }
          else
            return 2 ;
        }
        else if ( booking.getPossibleActions().isEndEarly() )
          return 3;
      }

      // Without end-early, allowed check-in gives 4, or 6 when proximity is required and no beacon
      // was found; any other check-in status gives 1.
      if( booking.getCheckInStatus().equals("ALLOWED") )
      {
        Location l = DataManager.getInstance().getBookingLocationById( booking.getLocationId() ) ;
        if( l != null && l.getBookingSettings() != null && l.getBookingSettings().getCheckIn() != null && l.getBookingSettings().getCheckIn().isProximityRequired())
        {
          if( booking.hasFoundProximityBeacon() )
            return 4 ;
          else
            return 6 ;
        }
        else
            return 4 ;
      }
      else
        return 1;
    } else {
      // Positions with no item, including the one after the last row, report
      // IGNORE_ITEM_VIEW_TYPE.
      return IGNORE_ITEM_VIEW_TYPE;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    int type = getItemViewType(position);
    if (type == 0) {
      return createHeaderView(position, convertView, parent);
    }

    // An error row recycled for this type has no holder, so a booking row is inflated instead.
    if (convertView == null || convertView.getTag() == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      convertView = inflater.inflate(R.layout.row_booking, parent, false);
    }

    BookingViewHolder holder = (BookingViewHolder) convertView.getTag();
    if (holder == null) {
      holder = new BookingViewHolder(convertView);
      convertView.setTag(holder);
    }

    Booking booking = (Booking) getItem(position);
    if(booking == null)
      return convertView ;

    if( holder.bottomLine != null )
    {
      // The divider is hidden when the next row is a header and on the last row, where the next
      // position has no item.
      if( getItemViewType(position+1) == 0 || getItemViewType(position+1) == IGNORE_ITEM_VIEW_TYPE )
         holder.bottomLine.setVisibility(View.GONE);
      else
        holder.bottomLine.setVisibility(View.VISIBLE);
    }

    String time = timeFormat.format( booking.getTimeFrom() );
    holder.timeText.setText(  time.toUpperCase() );

    Location bookingLocation = store.getBookingLocationById( booking.getLocationId() );

    // Without a location, or without its kind, there is no icon or colour to show, so the row is
    // swapped for an error row.
    if( bookingLocation == null ) {
      convertView = createErrorView( position, null, parent ) ;
      return convertView;
    }

    LocationKind kind =  bookingLocation.getKind() ;
    if( kind == null ) {
      convertView = createErrorView( position, null, parent ) ;
      return convertView ;
    }

    int drawableResourceIdForLocationKind =  ResourceMapper.getLocationBookingIcon( kind );
    int colorResourceId = ResourceMapper.getLocationColor( kind );

    holder.imageLayout.setBackgroundResource( drawableResourceIdForLocationKind );
    holder.specificLocation.setText(  bookingLocation.getName() );
    holder.generalLocation.setText(  bookingLocation.getLongQualifier() );

    // The location kind's colour, applied to the stripe once the badges are set.
    int color = activity.getResources().getColor( colorResourceId ) ;

    if( booking.getLabel() != null && ! booking.getLabel().isEmpty() )
    {
        holder.title.setText( booking.getLabel() );
    }
    else{

        // With no label, the title comes from the location's category; it stays empty when the
        // location has no category or none matches.
        holder.title.setText( "" );
        if( bookingLocation.getBookingSettings() != null && bookingLocation.getBookingSettings().getCategory() != null ) {
          long bookingCategoryId = bookingLocation.getBookingSettings().getCategory().getId() ;

          // The loop has no break, so if several categories share the id the last one sets the
          // title.
          for( Category c : store.getCategories() )
                if( Objects.equals( bookingCategoryId , c.getId() ) )
                    holder.title.setText( String.format("%s Reservation", c.getNameSingle()) );
        }
    }

    // Recycled rows keep the badge shown last time, so all four are hidden before one is chosen.
    holder.pendingView.setVisibility(View.GONE);
    holder.approvedView.setVisibility( View.GONE );
    holder.checkInRequiredView.setVisibility( View.GONE );
    holder.checkedInView.setVisibility( View.GONE );

      // Check-in status comes first: allowed or checked in decide the badge, and only otherwise
      // does the booking status choose; a confirmed booking that has started shows as checked in,
      // and any other status shows no badge.
      if( booking.getCheckInStatus().equals("ALLOWED") )
        holder.checkInRequiredView.setVisibility(View.VISIBLE);
      else if( booking.getCheckInStatus().equals("CHECKED_IN") )
        holder.checkedInView.setVisibility(View.VISIBLE);
      else {
          if (booking.getStatus().equals("CONFIRMED"))
          {
              if (booking.hasStarted())
                  holder.checkedInView.setVisibility( View.VISIBLE );
              else
                  holder.approvedView.setVisibility(View.VISIBLE);
          }
          else if (booking.getStatus().equals("TENTATIVE"))
              holder.pendingView.setVisibility(View.VISIBLE);
      }

    holder.colourStripView.setBackgroundColor(color);

    return convertView;
  }
}
