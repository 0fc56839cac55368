/*
 * Holds an inclusive integer range from start to end, where a range whose end is below its start
 * counts as invalid.
 */
package app.irc;

public class IntRange {
  private int start, end;

  public IntRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public IntRange copy() {
    return new IntRange(start, end);
  }

  public boolean isValid() {
    return end>=start;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  /**
   * Length is end minus start, clamped at zero, so 3..5 gives 2 even though contains accepts three
   * points.
   */
  public int getLength() {
    return Math.max(end-start, 0);
  }

  public boolean contains(int point) {
    return point>=start && point<=end;
  }

  public boolean containsRange(int start, int end) {
    return start>=this.start && end<=this.end;
  }
}
