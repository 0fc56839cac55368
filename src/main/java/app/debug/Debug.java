/*
 * Global switch for console debug output. It starts enabled, every print method writes only while
 * enabled, and callers may read the enabled field directly. print and println both end the line.
 */
package app.debug;

public class Debug {

  public static boolean enabled = true;
  
  public static void disable() {
    enabled = false;
  }

  public static void enable() {
    enabled = true;
  }
  
  public static void println(String s) {
    if (enabled) {
      System.out.println(s);
    }
  }
  
  public static void log(String s) {
    println(s);
  }

  public static void print(String s) {
    if (enabled) {
      System.out.println(s);
    }    
  }
  
  /**
   * Prints a fixed reminder, only while debugging is enabled.
   */
  public static void printReleaseWarning() {
    if (enabled) {
      System.out.println("Fix this before the next release!");
    }
  }
}
