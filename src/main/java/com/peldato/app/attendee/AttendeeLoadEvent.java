package com.peldato.app.attendee;

import com.peldato.app.network.MatrixServerError;

/**
 * Posted when an attendee search starts (loading) and when it ends, with the error if it failed.
 */
public class AttendeeLoadEvent
{
  private boolean loading;
  private boolean failed;
  private MatrixServerError error;

  /**
   * Set the error whenever failed is set. The list fragment reads the error's message for every
   * failed event.
   */
  public AttendeeLoadEvent(boolean loading)
  {
    this.loading = loading;
  }

  public boolean isLoading()
  {
    return loading;
  }

  public boolean isFailed()
  {
    return failed;
  }

  public void setFailed(boolean failed)
  {
    this.failed = failed;
  }

  public MatrixServerError getError()
  {
    return error;
  }

  public void setError(MatrixServerError error)
  {
    this.error = error;
  }
}
