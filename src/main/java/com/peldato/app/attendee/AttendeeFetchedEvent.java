package com.peldato.app.attendee;

import com.peldato.app.model.Attendee;

/**
 * Posted sticky by the booking screens just before AttendeeDetailActivity opens on the attendee.
 */
public class AttendeeFetchedEvent
{
  private Attendee attendee;

  /**
   * Carries the attendee to show. AttendeeDetailActivity reads it once and removes it.
   */
  public AttendeeFetchedEvent(Attendee attendee)
  {
    this.attendee = attendee;
  }

  public Attendee getAttendee()
  {
    return attendee;
  }
}
