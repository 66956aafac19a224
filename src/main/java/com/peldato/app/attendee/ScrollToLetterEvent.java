package com.peldato.app.attendee;

/**
 * Asks the attendee lists to jump to the first name that starts with the letter.
 */
public class ScrollToLetterEvent
{
  private String letter;

  /**
   * Must not be null. The lists lower-case it and match it against the start of each name.
   */
  public ScrollToLetterEvent(String letter)
  {
    this.letter = letter;
  }

  public String getLetter()
  {
    return letter;
  }
}
