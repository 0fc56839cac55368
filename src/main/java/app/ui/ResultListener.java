package app.ui;

/**
 * Called each time a frame is shown or hidden, with whether it is now visible.
 */
public interface ResultListener
{
  public void onVisibilityChanged(AppFrame app, boolean visible);
}
