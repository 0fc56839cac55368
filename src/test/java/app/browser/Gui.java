/*
 * Test helpers that poll conditions on the Swing event thread, find showing windows, and search
 * component trees by type or by button text.
 */
package app.browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds components and waits on conditions checked on the event thread. */
public class Gui {

  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms for up to 20 seconds. The condition runs inside invokeAndWait, and a
    // condition that throws counts as not met.
    long end = System.currentTimeMillis() + 20000;
    final boolean[] met = new boolean[1];
    while (!met[0]) {
      // The deadline is checked before the sleep, so one last poll may run just after it.
      if (System.currentTimeMillis() > end)
        throw new AssertionError("condition not met in time");
      Thread.sleep(20);
      SwingUtilities.invokeAndWait(() -> { try { met[0] = condition.call(); } catch (Exception e) { } });
    }
  }

  public static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** Closes every window of the test, on the event thread. */
  public static void disposeAll() throws Exception {
    onEdt(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

  /** Clicks later, for buttons that open a modal dialog. */
  public static void clickLater(Container c, String text) {
    SwingUtilities.invokeLater(() -> button(c, text).doClick());
  }

  public static <T extends Window> T window(Class<T> type) throws Exception {
    final Object[] found = new Object[1];
    waitFor(() -> {
      // Hidden windows are skipped; if several match, the last one in Window.getWindows order is
      // returned.
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing())
          found[0] = w;
      return found[0] != null;
    });
    return type.cast(found[0]);
  }

  public static AbstractButton button(Container c, String text) {
    // Returns the first button in search order whose text equals the given text exactly, or null
    // if none does.
    for (Component k : all(c, AbstractButton.class))
      if (text.equals(((AbstractButton) k).getText()))
        return (AbstractButton) k;
    return null;
  }

  /** The components of a type below c, in layout order. */
  public static java.util.List<Component> all(Container c, Class<?> type) {
    java.util.List<Component> result = new java.util.ArrayList<>();
    // Search is depth-first: a component is added before its descendants, and the children of
    // matching containers are searched too.
    for (Component k : c.getComponents()) {
      if (type.isInstance(k))
        result.add(k);
      if (k instanceof Container)
        result.addAll(all((Container) k, type));
    }
    return result;
  }
}
