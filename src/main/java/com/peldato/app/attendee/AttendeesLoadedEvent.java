/*
 * Carries one page's search results over the bus; AttendeeListFragment shows the list only on the
 * page whose kind equals pageIndex and ignores it elsewhere.
 */
package com.peldato.app.attendee;

import com.peldato.app.model.Attendee;

import java.util.List;

/**
 * The attendees found for one pager page (0 internal, 1 external).
 */
public class AttendeesLoadedEvent
{
  private List<Attendee> attendees;
  private int pageIndex;

  public AttendeesLoadedEvent(List<Attendee> attendees, int pageIndex, String searchText)
  {
    this.attendees = attendees;
    this.pageIndex = pageIndex;
  }

  public List<Attendee> getAttendees()
  {
    return attendees;
  }

  public int getPageIndex()
  {
    return pageIndex;
  }
}
