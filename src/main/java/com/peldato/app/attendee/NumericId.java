/*
 * Wraps one long id, set in the constructor and read through getId, with no setter.
 */
package com.peldato.app.attendee;

public class NumericId
{
  private long id;
  
  public NumericId(long id)
  {
    super();
    this.id = id;
  }
  
  public long getId()
  {
    return id;
  }
}
