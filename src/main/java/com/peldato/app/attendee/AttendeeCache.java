package com.peldato.app.attendee;

import android.util.LongSparseArray;

import com.peldato.app.model.Attendee;

/**
 * The working selection of the attendee picker, keyed by person id. The booking screens load it
 * with a clone of the session's attendees; AttendeeActivity copies it back on "ADD".
 */
public class AttendeeCache
{
  /**
   * Created eagerly, and shared by the picker and the booking screens for the life of the process.
   */
  private static AttendeeCache instance = new AttendeeCache();

  private LongSparseArray<Attendee> attendees = new LongSparseArray<>();

  private AttendeeCache()
  {
  }

  public static AttendeeCache getInstance()
  {
    return instance;
  }

  public LongSparseArray<Attendee> getAttendees()
  {
    return attendees;
  }

  public void setAttendees(LongSparseArray<Attendee> attendees)
  {
    // Keeps the given array itself, so later add and remove calls change the caller's array as
    // well.
    this.attendees = attendees;
  }

  public void add(Attendee attendee)
  {
    // Keyed by person id, so adding the same person again replaces the earlier entry.
    attendees.put(attendee.getPersonId(), attendee);
  }

  public void remove(Attendee attendee)
  {
    attendees.remove(attendee.getPersonId());
  }
}
