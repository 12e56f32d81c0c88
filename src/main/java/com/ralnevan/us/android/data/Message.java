package com.ralnevan.us.android.data;

/**
 * An in-app message shown after login through the message queue: a title and a text. The
 * subclasses are the kinds the platform sends (system messages and CPI offers).
 */
public abstract class Message
{
  protected static final String TITLE = "title";
  protected static final String TEXT = "text";

  private final String title;
  private final String text;

  protected Message(String title, String text)
  {
    this.title = (title != null) ? title : "";
    this.text = (text != null) ? text : "";
  }

  public String getTitle()
  {
    return title;
  }

  public String getText()
  {
    return text;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[title=" + title + ", text=" + text + "]";
  }
}
