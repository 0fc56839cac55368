package app.ui;

/**
 * Called when a dialog closes, with whether it was confirmed.
 */
public interface ResultListener
{
  public void onResult(AppFrame app, boolean confirmed);
}
