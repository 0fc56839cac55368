/*
 * Renders one chat message into a ChatDocument: each write helper prints a timestamp and a styled
 * marker around the sender's name, and writeFormatted renders the message text. writeFormatted
 * walks the text for mIRC control characters, ANSI escape sequences and tags enclosed in char 6,
 * and builds each new Style from the current one. Each plain run then passes through writeLines,
 * writeLinkified, writeHighlighted and writeWithSmileys in that order, so line breaks, URL links,
 * the local nick's highlighting and smiley icons are layered in turn. Renderers share static color
 * tables filled once by initColors, and each one resolves its CaseMapping lazily for nick
 * comparisons. stripFormatting removes the same codes without styling anything.
 */
package app.irc;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Panel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import app.debug.Debug;
import app.value.MutableInt;

/**
 * Subclasses supply writeBody; every helper here only calls the writer's append methods, so output
 * order is call order.
 */
public abstract class MessageRenderer {

  /**
   * One formatter shared by every renderer; its pattern alone decides how writeTimestamp prints
   * the time.
   */
  private static SimpleDateFormat timeFormat = new SimpleDateFormat("");

  {
    // Instance initializer, run on every construction before the constructor body; calling
    // initColors each time is cheap because it returns at once once the tables exist.
    timeFormat.setTimeZone(TimeZone.getDefault());
    MessageRenderer.initColors();
    // Matched case-insensitively by writeLinkified, which also accepts the upper-case form of each
    // prefix's first character as a quick pre-check.
    linkPrefixes = new String[] {"http://", "ftp://"};
  }

  private int type;
  private String target;
  /**
   * Either an IrcConnection, a DccChat or null; the constructor and ensureMatcher branch on this
   * type.
   */
  private Object source;
  /**
   * Nick of the source connection, read once at construction; stays null for a null source or any
   * other type, which turns off self-detection and nick highlighting.
   */
  private String sourceName;
  /**
   * Resolved lazily by ensureMatcher and then kept for the renderer's life.
   */
  private CaseMapping matcher;
  /**
   * Creation time of the renderer, printed by writeTimestamp.
   */
  private Date timestamp;

  public MessageRenderer(int type, String target, Object source) {
    this.type = type;
    this.target = target;
    this.source = source;
    if (source != null) {
      if (source instanceof IrcConnection) {
        sourceName = ((IrcConnection)source).getNick();
      } else if (source instanceof DccChat) {
        sourceName = ((DccChat)source).server.getNick();
      }
    }
    this.timestamp = new Date();
  }

  public int getType() {
    return type;
  }

  public String getTarget() {
    return target;
  }

  public Object getSource() {
    return source;
  }

  public String getSourceName() {
    return sourceName;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Picks the case mapping once: the default mapping for a null source, otherwise the one from the
   * IrcConnection or DccChat; after a non-null result, later calls do nothing.
   */
  private void ensureMatcher() {
    if (matcher == null) {
      if (source == null) {
        matcher = CaseMapping.DEFAULT;
      } else if (source instanceof IrcConnection) {
        matcher = ((IrcConnection)source).getCaseMapping();
      } else if (source instanceof DccChat) {
        matcher = ((DccChat)source).getCaseMapping();
      }
    }
  }

  /**
   * True only when both names are non-null and equal under the source's case mapping, so nicks
   * that differ only in letters the mapping treats as equal still count as the local user.
   */
  protected boolean isFromMe(String name) {
    ensureMatcher();
    return sourceName != null && name != null
        && matcher.compareStrings(sourceName, name) == 0;
  }

  /**
   * Every prefix writer below starts here, so each line begins with the time in the timemark style
   * followed by one plain space.
   */
  public void writeTimestamp(ChatDocument writer) {
    writer.appendText(timeFormat.format(timestamp), "timemark");
    writer.appendText(" ");
  }

  public void writeInfo(ChatDocument writer) {
    writeTimestamp(writer);
    writer.appendText("***", "infomark");
    writer.appendText(" ");
  }

  public void writeError(ChatDocument writer) {
    writeTimestamp(writer);
    writer.appendText("!!!", "errormark");
    writer.appendText(" ");
  }

  /**
   * Produces e.g. '*bob* ' for sender bob: the stars use msgmark, and the name uses fromme when
   * isFromMe says it is the local nick, otherwise from.
   */
  public void writeMessage(ChatDocument writer, String source) {
    writeTimestamp(writer);
    writer.appendText("*", "msgmark");
    writer.appendText(source, isFromMe(source) ? "fromme" : "from");
    writer.appendText("*", "msgmark");
    writer.appendText(" ");
  }

  /**
   * Like writeMessage, but the name sits in plain angle brackets inside the stars, e.g. '*>bob<*
   * '.
   */
  public void writeBracketedMessage(ChatDocument writer, String source) {
    writeTimestamp(writer);
    writer.appendText("*", "msgmark");
    writer.appendText(">");
    writer.appendText(source, isFromMe(source) ? "fromme" : "from");
    writer.appendText("<");
    writer.appendText("*", "msgmark");
    writer.appendText(" ");
  }

  /**
   * Works out the self flag from the name; callers that already know it can call writeSpeaker
   * directly.
   */
  public void writeChat(ChatDocument writer, String source) {
    writeSpeaker(writer, source, isFromMe(source));
  }

  /**
   * Produces e.g. '<bob> ' with the angle brackets in msgmark.
   */
  public void writeSpeaker(ChatDocument writer, String source, boolean isSelf) {
    writeTimestamp(writer);
    writer.appendText("<", "msgmark");
    writer.appendText(source, isSelf ? "fromme" : "from");
    writer.appendText(">", "msgmark");
    writer.appendText(" ");
  }

  /**
   * Produces '*bob ' with only the star in actionmark, so the action text follows on the same
   * line.
   */
  public void writeAction(ChatDocument writer, String source) {
    writeTimestamp(writer);
    writer.appendText("*", "actionmark");
    writer.appendText(source, isFromMe(source) ? "fromme" : "from");
    writer.appendText(" ");
  }

  /**
   * Produces '=bob= ' in noticemark; the bracketed form below adds plain '>' and '<' around the
   * name.
   */
  public void writeNotice(ChatDocument writer, String source) {
    writeTimestamp(writer);
    writer.appendText("=", "noticemark");
    writer.appendText(source, isFromMe(source) ? "fromme" : "from");
    writer.appendText("=", "noticemark");
    writer.appendText(" ");
  }

  public void writeBracketedNotice(ChatDocument writer, String source) {
    writeTimestamp(writer);
    writer.appendText("=", "noticemark");
    writer.appendText(">");
    writer.appendText(source, isFromMe(source) ? "fromme" : "from");
    writer.appendText("<");
    writer.appendText("=", "noticemark");
    writer.appendText(" ");
  }

  public void writeUnknown(ChatDocument writer) {
    writeTimestamp(writer);
    writer.appendText("???", "unknownmark");
    writer.appendText(" ");
  }

  public void writeIgnored(ChatDocument writer) {
    writeTimestamp(writer);
    writer.appendText("...", "ignoredmark");
    writer.appendText(" ");
  }

  /**
   * Public tables filled by initColors; they stay null until then, and the instance initializer
   * calls it, so any constructed renderer finds them set.
   */
  public static Color[] ansiColors = null;
  public static Color[] mircColors = null;
  public static Color[] vgaColors = null;
  /**
   * Platform line separator, read once; writeNewline appends it.
   */
  private static String lineSeparator = System.getProperty("line.separator");

  /**
   * Builds all three sixteen-entry tables together, so checking ansiColors alone tells whether the
   * work is done.
   */
  public static void initColors() {
    if (ansiColors != null)
      return;
    ansiColors = new Color[16];
    ansiColors[0] = new Color(0, 0, 0);
    ansiColors[1] = new Color(0, 0, 127);
    ansiColors[2] = new Color(0, 127, 0);
    ansiColors[3] = new Color(0, 127, 127);
    ansiColors[4] = new Color(127, 0, 0);
    ansiColors[5] = new Color(127, 0, 127);
    ansiColors[6] = new Color(127, 127, 0);
    ansiColors[7] = new Color(204, 204, 204);
    ansiColors[8] = new Color(127, 127, 127);
    ansiColors[9] = new Color(0, 0, 255);
    ansiColors[10] = new Color(0, 255, 0);
    ansiColors[11] = new Color(0, 255, 255);
    ansiColors[12] = new Color(255, 0, 0);
    ansiColors[13] = new Color(255, 0, 255);
    ansiColors[14] = new Color(255, 255, 0);
    ansiColors[15] = new Color(255, 255, 255);
    // Indexed by the mIRC color number after writeFormatted reduces it modulo 16, so code 4
    // selects (255,0,0) and code 20 selects the same entry.
    mircColors = new Color[16];
    mircColors[0] = new Color(255, 255, 255);
    mircColors[1] = new Color(0, 0, 0);
    mircColors[2] = new Color(0, 0, 128);
    mircColors[3] = new Color(0, 144, 0);
    mircColors[4] = new Color(255, 0, 0);
    mircColors[5] = new Color(128, 0, 0);
    mircColors[6] = new Color(160, 0, 160);
    mircColors[7] = new Color(255, 128, 0);
    mircColors[8] = new Color(255, 255, 0);
    mircColors[9] = new Color(0, 255, 0);
    mircColors[10] = new Color(0, 144, 144);
    mircColors[11] = new Color(0, 255, 255);
    mircColors[12] = new Color(0, 0, 255);
    mircColors[13] = new Color(255, 0, 255);
    mircColors[14] = new Color(128, 128, 128);
    mircColors[15] = new Color(208, 208, 208);
    // Used for ANSI escape colors: foreground 30–37 and background 40–47 become indices 0–7, and
    // the bold flag adds 8, so ESC[1;31m gives index 9, which is (128,0,0).
    vgaColors = new Color[16];
    vgaColors[0] = new Color(0, 0, 0);
    vgaColors[1] = new Color(255, 0, 0);
    vgaColors[2] = new Color(0, 255, 0);
    vgaColors[3] = new Color(255, 255, 0);
    vgaColors[4] = new Color(0, 0, 255);
    vgaColors[5] = new Color(255, 0, 255);
    vgaColors[6] = new Color(0, 255, 255);
    vgaColors[7] = new Color(255, 255, 255);
    vgaColors[8] = new Color(128, 128, 128);
    vgaColors[9] = new Color(128, 0, 0);
    vgaColors[10] = new Color(0, 128, 0);
    vgaColors[11] = new Color(128, 128, 0);
    vgaColors[12] = new Color(0, 0, 128);
    vgaColors[13] = new Color(128, 0, 128);
    vgaColors[14] = new Color(0, 128, 128);
    vgaColors[15] = new Color(192, 192, 192);
  }

  /**
   * Each lookup returns null instead of throwing for an index outside its table.
   */
  private Color getAnsiColor(int code) {
    if (code < 0 || code >= ansiColors.length)
      return null;
    return ansiColors[code];
  }

  private Color getMircColor(int code) {
    if (code < 0 || code >= mircColors.length)
      return null;
    return mircColors[code];
  }

  private Color getVgaColor(int code) {
    if (code < 0 || code >= vgaColors.length)
      return null;
    return vgaColors[code];
  }

  /**
   * Reads one color at index and reports in advanced how many characters follow its first one. A
   * single upper-case hex digit 0–F picks that ansiColors entry with advanced 0; '#' plus six hex
   * digits gives an RGB color with advanced 6, so '#FF8000' yields (255,128,0). Anything else,
   * including a short or malformed '#' value, returns null with advanced 0.
   */
  private Color parseColor(String text, int index, MutableInt advanced) {
    advanced.replace(0);
    char ch = text.charAt(index);
    if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F') {
      try {
        return getAnsiColor(Integer.parseInt(ch + "", 16));
      } catch (Exception e) {
        if (Debug.enabled)
          e.printStackTrace();
      }
      return null;
    }
    if (ch == '#') {
      Color color = null;
      try {
        // The pre-increment runs before index + 6 is computed, so the substring is exactly the six
        // characters after '#'; too few characters throw, and the method returns null.
        color = new Color(Integer.parseInt(text.substring(++index, index + 6),
            16));
      } catch (Exception e) {
        if (Debug.enabled)
          e.printStackTrace();
        return null;
      }
      advanced.replace(6);
      return color;
    }
    return null;
  }

  /**
   * Formats the RGB channels as '#RRGGBB' with upper-case digits and ignores alpha: (255,128,0)
   * splits into nibbles 15,15 / 8,0 / 0,0 and gives '#FF8000'. A null color gives null.
   */
  public static String toHex(Color color) {
    if (color == null)
      return null;
    char nibbles[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
        'B', 'C', 'D', 'E', 'F'};
    char chars[] = new char[7];
    chars[0] = '#';
    int r = color.getRed();
    chars[1] = nibbles[r >> 4 & 0xF];
    chars[2] = nibbles[r & 0xF];
    int g = color.getGreen();
    chars[3] = nibbles[g >> 4 & 0xF];
    chars[4] = nibbles[g & 0xF];
    int b = color.getBlue();
    chars[5] = nibbles[b >> 4 & 0xF];
    chars[6] = nibbles[b & 0xF];
    String str = new String(chars);
    return str;
  }

  private void writeSpacer(ChatDocument writer) {
    writeLine(writer,
        "");
  }

  /**
   * Each call goes through writeLine, so every string is parsed by writeFormatted with the default
   * style; no newline is written between the calls.
   */
  public void writeSpacers(ChatDocument writer) {
    writeSpacer(writer);
    writeLine(writer, "");
    writeLine(writer, "");
    writeLine(writer,
        "");
    writeLine(writer, "");
    writeLine(writer,
        "");
    writeLine(writer,
        "");
    writeLine(writer, "");
    writeLine(writer,
        "");
    writeLine(writer,
        "");
    writeLine(writer,
        "");
    writeLine(writer,
        "");
    writeLine(writer, "");
    writeLine(writer, "");
    writeLine(writer, "");
    writeLine(writer,
        "");
  }

  /**
   * smileyPatterns is read in groups of STRIDE entries, and group k stands for icon
   * smileyFiles[k]. Each entry lists the characters allowed at one position of a word; a null
   * entry ends the group early, and an empty entry, or one starting with '\0', marks an optional
   * position.
   */
  public static final int STRIDE = 4;
  public static final String[] smileyPatterns = {";", "", ")>]", null, "=:", "",
      ")>]", null, "=:;", "", "/\\", null, "=:;", "~", "", "(/)", "=:;", "",
      "(<[", null, "", "=:;", "", "", "=:;", "", "", null, "", "=:;", "",
      "(|",};

  public static final String[] smileyFiles =
      {"face-wink.gif", "face-smile.gif", "face-screw.gif", "face-cry.gif",
          "face-frown.gif", "face-surprise.gif", "face-tongue.gif",
          "face-angry.gif"};

  // Writes the text word by word, replacing words that match a smiley
  // pattern of smileyPatterns by the matching icon of smileyFiles.
  private void writeWithSmileys(ChatDocument writer, String text, Style style) {
    int len = text.length();
    int pos, skip, loc;
    int start = 0;
    boolean space;
    int bt = smileyPatterns.length / STRIDE; // smileyPatterns type count
    int cnt;
    // Without one full group there is nothing to match, so the text goes out unchanged.
    if (bt == 0) {
      writer.appendText(text, style);
      return;
    }
    // pos walks word by word while start marks the first character not yet written; plain text is
    // flushed only right before an icon or at the end.
    pos = 0;
    do {
      while (pos < len && text.charAt(pos) == ' ')
        ++pos;
      // Only trailing spaces were left: write whatever remains from start and stop.
      if (pos == len) {
        if (start == 0)
          writer.appendText(text, style);
        else if (start < text.length())
          writer.appendText(text.substring(start), style);
        return;
      }
      boolean wasBreak = false;
      // Tries each group in order on the word at pos. For a group of ':', an optional entry, ')'
      // and null, the word ':)' matches ':', passes over the optional position because ')' is not
      // in it, matches ')', then reaches null with loc at the word end, so the icon is written.
      for (int type = 0; type < bt; ++type) {
        skip = type * STRIDE;
        cnt = 0;
        loc = pos;
        space = false;
        while (true) {
          // A group is complete after STRIDE positions or at a null entry; it counts as a smiley
          // only if the word ends right there, at a space or the text end.
          if (cnt == STRIDE || smileyPatterns[skip] == null) {
            if (loc == len || text.charAt(loc) == ' ') {
              if (start < pos)
                writer.appendText(text.substring(start, pos), style);
              writer.appendWithIcon(smileyFiles[type], text.substring(pos, loc), style);
              pos = loc;
              start = loc;
              wasBreak = true;
            } else {
              // The pattern matched but the word goes on, e.g. ':)x'; setting space stops the
              // remaining groups from being tried on this word.
              space = true;
            }
            break;
          }
          // The text ran out before the group was complete, so this group fails.
          if (loc >= len)
            break;
          String bs = smileyPatterns[skip];
          // An empty entry, like one starting with '\0', is an optional position.
          boolean innerSpace = bs.length() == 0 || bs.charAt(0) == '\0';
          int index = bs.indexOf(text.charAt(loc));
          if (index == -1) {
            // A non-matching optional position consumes no character: loc steps back here and
            // forward again below, while skip and cnt still advance the pattern.
            if (innerSpace) {
              --loc;
            } else {
              break;
            }
          }
          ++loc;
          ++skip;
          ++cnt;
        }
        if (wasBreak || space)
          break;
      }
      // No icon for this word, so skip its characters and start the next pass at the following
      // space; after an icon, pos already sits at the word end.
      if (!wasBreak)
        while (pos < len && text.charAt(pos) != ' ')
          ++pos;
    } while (true);
  }

  /*
   * User highlighting.
   */
  private void writeHighlighted(ChatDocument writer, String text, Style style) {
    // Without a known nick there is nothing to highlight, so only smileys are handled.
    if (sourceName == null) {
      writeWithSmileys(writer, text, style);
      return;
    }
    ensureMatcher();
    int start = 0;
    do {
      // Finds each case-insensitive occurrence of the local nick under the source's case mapping,
      // including inside longer words. For 'hi Bob, bob' with nick bob, it writes 'hi ', a red
      // 'Bob', ', ' and a red 'bob', then stops because start equals the length.
      int index = matcher.indexOfIgnoreCase(text, start, sourceName);
      if (index == -1) {
        if (start == 0) {
          writeWithSmileys(writer, text, style);
        } else if (start < text.length()) {
          writeWithSmileys(writer, text.substring(start), style);
        }
        break;
      }
      if (start < index)
        writeWithSmileys(writer, text.substring(start, index), style);
      // A new unnamed style is derived from the incoming one, so the highlight keeps font and
      // background and only turns the foreground red.
      Style highlightStyle = writer.addStyle(null, style);
      StyleConstants.setForeground(highlightStyle, Color.red);
      writer.appendText(text.substring(index, index + sourceName.length()),
          highlightStyle);
      start = index + sourceName.length();
    } while (true);
  }

  /*
   * URL linking.
   */
  /**
   * Prefixes for URLs which will be made into links when output.
   */
  private String[] linkPrefixes;

  private void writeLinkified(ChatDocument writer, String text, Style style) {
    int start = 0;
    int bound = text.length();
    for (int i = start; i < text.length(); i++) {
      char ch = text.charAt(i);
      for (int p = 0; p < linkPrefixes.length; p++) {
        char token = linkPrefixes[p].charAt(0);
        int tlen = linkPrefixes[p].length();
        // The first-character test is a cheap filter before the full comparison, and the bound
        // check keeps the substring inside the text.
        if ((ch == token || ch == Character.toUpperCase(token))
            && i + tlen <= bound
            && text.substring(i, i + tlen).equalsIgnoreCase(linkPrefixes[p])) {
          int b = i;
          i += tlen;
          // The URL ends at the first space or non-breaking space (0xA0).
          for (; i < bound; i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == 0xA0)
              break;
          }
          Style linkStyle;
          String whole = text.substring(b, i);
          linkStyle = writer.addStyle(null, style);
          // The LINK attribute holds a ReplyBuffer with the full URL text, alongside underline,
          // the document's blue and its monospace family.
          linkStyle.addAttribute(ChatDocument.LINK, new ReplyBuffer(whole));
          StyleConstants.setUnderline(linkStyle, true);
          StyleConstants.setForeground(linkStyle, ChatDocument.BLUE);
          StyleConstants.setFontFamily(linkStyle, ChatDocument.monoFont
              .getFamily());
          if (start < b) {
            writeHighlighted(writer, text.substring(start, b), style);
          }
          writer.appendText(whole, linkStyle);
          // start now points at the delimiter, which stays in the next plain run; breaking out
          // lets the outer loop's increment step past it.
          start = i;
          break;
        }
      }
    }
    if (start == 0) {
      writeHighlighted(writer, text, style);
    } else if (start < text.length()) {
      writeHighlighted(writer, text.substring(start), style);
    }
  }

  /*
   * Line-breaking.
   */
  private boolean writeLines(ChatDocument writer, String text, Style style,
      Style normalStyle) {
    // Splits at the first carriage return or line feed, whichever comes first: the text before it
    // keeps style, and the break character with everything after it uses normalStyle. For
    // 'ab\r\ncd' that gives 'ab' in style and '\r\ncd' in normalStyle. Only the first break splits
    // the text; the true result tells writeFormatted to fall back to the base style.
    int a = text.indexOf(13);
    int b = text.indexOf(10);
    boolean broke = false;
    int n = (a == -1 || b != -1 && b < a) ? b : a;
    if (n != -1) {
      broke = true;
      writeLinkified(writer, text.substring(0, n), style);
      text = text.substring(n);
      style = normalStyle;
    }
    writeLinkified(writer, text, style);
    return broke;
  }

  /*
   * IRC formatting support.
   */
  private boolean hasContrast(Style style) {
    // True when any RGB channel of the foreground and background differs by more than 8; black on
    // (5,5,5) fails every channel, so the color tag that produced it is dropped.
    Color fg = StyleConstants.getForeground(style);
    Color bg = StyleConstants.getBackground(style);
    int r1 = fg.getRed();
    int r2 = bg.getRed();
    int g1 = fg.getGreen();
    int g2 = bg.getGreen();
    int b1 = fg.getBlue();
    int b2 = bg.getBlue();
    return r1 < r2 - 8 || r1 > r2 + 8 || g1 < g2 - 8 || g1 > g2 + 8
        || b1 < b2 - 8 || b1 > b2 + 8;
  }

  private static boolean isDigit(char ch) {
    return ch >= '0' && ch <= '9';
  }

  /**
   * Removes the same codes that writeFormatted interprets and returns the plain text. The buffer
   * is made only at the first code, so text without codes comes back as the same string;
   * ^C4,12red^O! (char 3, char 15) loses the color code with both numbers and the reset, leaving
   * 'red!'.
   */
  public static String stripFormatting(String text) {
    if (text == null)
      return null;
    StringBuffer s = null;
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      switch (text.charAt(i)) {
        case 2: // bold
        case 5: // font family
        case 15: // turn off all attributes
        case 18:
        case 19:
        case 22: // inverse
        case 31: // underline
          if (s == null) s = new StringBuffer();
          if (start < i) s.append(text.substring(start, i));
          start = i + 1;
          break;
        // Char 3 takes up to two digits, then an optional comma with up to two more; the comma is
        // dropped even with no digits after it, as in writeFormatted. Setting i = p - 1 lets the
        // loop's increment land on the first kept character.
        case 3: // color
          {
            if (s == null) s = new StringBuffer();
            if (start < i) s.append(text.substring(start, i));
            int p = i + 1;
            if (p < text.length() && isDigit(text.charAt(p))) {
              ++p;
              if (p < text.length() && isDigit(text.charAt(p)))
                ++p;
              if (p < text.length() && text.charAt(p) == ',') {
                ++p;
                if (p < text.length() && isDigit(text.charAt(p))) {
                  ++p;
                  if (p < text.length() && isDigit(text.charAt(p)))
                    ++p;
                }
              }
            }
            start = p;
            i = p - 1;
            break;
          }
        // Everything from this char 6 through the next char 6 is dropped; an unpaired char 6 is
        // dropped alone.
        case 6: // formatting tag
          {
            if (s == null) s = new StringBuffer();
            if (start < i) s.append(text.substring(start, i));
            int index = text.indexOf(6, i + 1);
            if (index == -1) {
              start = i + 1;
              break;
            }
            start = index + 1;
            i = index;
            break;
          }
        // ESC followed by '[' is dropped through the next 'm'; a bare ESC, or one with no later
        // 'm', loses only the ESC.
        case 27: // ansi
          {
            if (s == null) s = new StringBuffer();
            if (start < i) s.append(text.substring(start, i));
            int p = i + 1;
            if (p < text.length() && text.charAt(p) == '[') {
              int b = text.indexOf('m', p);
              if (b != -1)
                p = b + 1;
            }
            start = p;
            i = p - 1;
            break;
          }
      }
    }
    if (s == null)
      return text;
    if (start < text.length()) {
      s.append(text.substring(start));
    }
    return s.toString();
  }

  /**
   * Formats with the document's default style, which also serves as the base for every reset.
   */
  public void writeLine(ChatDocument writer, String source) {
    writeFormatted(writer, source, ChatDocument.defaultStyle);
  }

  /**
   * Walks source once, collecting plain characters between control codes into a run from start to
   * i. At each code it first writes the pending run with the current style q and only then
   * switches q to the new style s, so a code affects only the text after it. b marks the last
   * character the code used, and the loop resumes right after it.
   */
  public void writeFormatted(ChatDocument writer, String source, Style base) {
    int start = 0, i = 0;
    int b;
    // Nesting depths for the toggles: a style is made only when a depth moves between 0 and 1, so
    // repeated opening tags need as many closing tags before the attribute goes away.
    int fontweight = 0, reverse = 0, underline = 0, strikethrough = 0, italics =
        0;
    int linked = 0;
    Style s, q = base;
    // accStack keeps each style that q replaces and is cleared after a line break; rowStack saves
    // the style in force when a link opens so the closing tag can restore it; currentLink gathers
    // the visible text of the open link.
    Stack accStack = null;
    Stack rowStack = null;
    ReplyBuffer currentLink = null;
    for (i = 0; i < source.length(); i++) {
      char ch = source.charAt(i);
      b = i;
      s = null;
      String textToAppendOnSource = null;
      boolean invalid = false;
      if (ch == 27) { // ansi escapes
        int p = i + 1;
        if (p < source.length() && source.charAt(p) == '[') {
          // Only the form ESC [ numbers-separated-by-';' m is read; without '[' or a later 'm',
          // the ESC is marked invalid and simply dropped.
          int e = source.indexOf('m', p);
          if (e != -1) {
            p++;
            boolean found = false;
            int fg = -1, bg = -1;
            boolean reset = false;
            boolean bold = false;
            boolean uline = false;
            boolean rev = false;
            // Reads numbers until one is missing: codes 0, 1, 4, 7, 30–37 and 40–47 are recognised
            // and any other is ignored. The digit scan stops at the closing 'm' at the latest, so
            // it stays inside the sequence.
            for (;;) {
              int c = p;
              while (isDigit(source.charAt(p)))
                ++p;
              if (p <= c)
                break;
              int code;
              boolean consumed = true;
              try {
                code = new Integer(source.substring(c, p)).intValue();
              } catch (Exception ex) {
                break;
              }
              switch (code) {
                case 0: // reset
                  reset = true;
                  break;
                case 1: // bold
                  bold = true;
                  break;
                case 4: // underline
                  uline = true;
                  break;
                case 7: // reverse
                  rev = true;
                  break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                  fg = code - 30;
                  break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                  bg = code - 40;
                  break;
                default:
                  consumed = false;
                  break;
              }
              if (consumed) {
                found = true;
              }
              if (source.charAt(p) == ';')
                ++p;
            }
            // If no number was recognised, no style is made, yet b = e below still removes the
            // whole sequence. Bold does not set a bold font; it only shifts both colors into the
            // upper half of vgaColors.
            if (found) {
              if (bold) {
                if (fg != -1)
                  fg += 8;
                if (bg != -1)
                  bg += 8;
              }
              s = writer.addStyle(null, q);
              if (reset) {
                StyleConstants.setForeground(s, StyleConstants
                    .getForeground(base));
                StyleConstants.setBackground(s, StyleConstants
                    .getBackground(base));
              }
              // Underline comes from this sequence alone, so a sequence without 4 clears an
              // underline carried over in q.
              StyleConstants.setUnderline(s, uline);
              if (fg != -1) {
                StyleConstants.setForeground(s, getVgaColor(fg));
              }
              if (bg != -1)
                StyleConstants.setBackground(s, getVgaColor(bg));
              else
                StyleConstants.setBackground(s, StyleConstants
                    .getBackground(q));
              // Reverse swaps the colors just set, so ESC[7;31m shows vgaColors[1] as the
              // background and q's background as the foreground.
              if (rev) {
                Color c = StyleConstants.getForeground(s);
                StyleConstants.setForeground(s, StyleConstants.getBackground(s));
                StyleConstants.setBackground(s, c);
              }
            }
            // b jumps to the 'm', so the whole sequence is skipped.
            b = e;
          } else {
            invalid = true;
          }
        } else {
          invalid = true;
        }
      } else if (ch == 2) { // bold
        // Char 2 is a plain toggle: its depth only flips between 0 and 1, so every occurrence
        // makes a style.
        boolean create = true;
        if (fontweight > 0) {
          --fontweight;
          if (fontweight != 0)
            create = false;
        } else {
          ++fontweight;
          if (fontweight != 1)
            create = false;
        }
        if (create) {
          s = writer.addStyle(null, q);
          StyleConstants.setBold(s, fontweight > 0);
        }
      } else if (ch == 3) { // color
        // Char 3 followed by one or two digits sets the foreground, and an optional ',' with one
        // or two digits sets the background. 99 keeps the current color and other values are taken
        // modulo 16, so ^C20 picks mircColors[4]. Without a following digit, char 3 resets both
        // colors to base.
        int fg = -1, bg = -1;
        int e = i + 1;
        if (e < source.length() && isDigit(source.charAt(e))) {
          ++e;
          if (e < source.length() && isDigit(source.charAt(e)))
            ++e;
          String newStr = null;
          try {
            newStr = source.substring(i + 1, e);
            fg = new Integer(newStr).intValue();
            if (fg == 99)
              fg = -1;
            else
              fg %= 16;
          } catch (Exception ex) {
            invalid = true;
          }
          if (!invalid) {
            if (e < source.length() && source.charAt(e) == ',') {
              // lim is the first character after the comma; when no digit follows, the comma is
              // still consumed because b is set to e - 1 below.
              int lim = ++e;
              if (e < source.length() && isDigit(source.charAt(e))) {
                ++e;
                if (e < source.length() && isDigit(source.charAt(e)))
                  ++e;
                try {
                  newStr = source.substring(lim, e);
                  bg = new Integer(newStr).intValue();
                  if (bg == 99)
                    bg = -1;
                  else
                    bg %= 16;
                } catch (Exception ex) {
                  bg = -1;
                }
              }
            }
          }
          if (!invalid) {
            s = writer.addStyle(null, q);
            if (fg != -1)
              StyleConstants.setForeground(s, getMircColor(fg));
            if (bg != -1)
              StyleConstants.setBackground(s, getMircColor(bg));
            else
              StyleConstants.setBackground(s, StyleConstants.getBackground(q));
            // b is the last digit or comma used, so the loop resumes right after the code.
            b = e - 1;
          }
        } else {
          s = writer.addStyle(null, q);
          StyleConstants.setForeground(s, StyleConstants.getForeground(base));
          StyleConstants.setBackground(s, StyleConstants.getBackground(base));
        }
      } else if (ch == 5) { // monospace or sans serif
        // Char 5 toggles the family. If the current family is monospaced, judged by 'i' and 'W'
        // having the same width, it switches to the sans font; otherwise it switches to the
        // monospace font. A throwaway AWT Panel supplies the FontMetrics.
        s = writer.addStyle(null, q);
        Font font =
            new Font(StyleConstants.getFontFamily(q), Font.PLAIN,
                StyleConstants.getFontSize(q));
        FontMetrics fontMetrics = (new Panel()).getFontMetrics(font);
        if (fontMetrics.charWidth('i') == fontMetrics.charWidth('W')) {
          StyleConstants.setFontFamily(s, ChatDocument.sansFont.getFamily());
        } else {
          StyleConstants.setFontFamily(s, ChatDocument.monoFont.getFamily());
        }
      } else if (ch == 15) {
        // Char 15 returns to the base style and clears the depths of the five toggles.
        s = base;
        fontweight = reverse = underline = strikethrough = italics = 0;
      } else if (ch == 18) {
        // Char 18 is only logged; like any handled code, it is dropped from the output.
        if (Debug.enabled)
          Debug.log("Unknown mIRC rom character: " + source.substring(i));
      } else if (ch == 19) {
        // Char 19 shows as one space, written after the style change below and added to an open
        // link's text.
        textToAppendOnSource = " ";
      } else if (ch == 22) {
        // Char 22 swaps the current foreground and background, toggling the same way as char 2.
        boolean create = true;
        if (reverse > 0) {
          --reverse;
          if (reverse != 0)
            create = false; // multiple reverses (like multiple underlines)
        } else {
          ++reverse;
          if (reverse != 1)
            create = false;
        }
        if (create) {
          s = writer.addStyle(null, q);
          StyleConstants.setForeground(s, StyleConstants.getBackground(q));
          StyleConstants.setBackground(s, StyleConstants.getForeground(q));
        }
      } else if (ch == 31) { // underline
        boolean create = true;
        if (underline > 0) {
          --underline;
          if (underline != 0)
            create = false;
        } else {
          ++underline;
          if (underline != 1)
            create = false;
        }
        if (create) {
          s = writer.addStyle(null, q);
          StyleConstants.setUnderline(s, underline > 0);
        }
      } else if (ch != 6) {
        continue;
      } else {
        // Char 6 opens a tag that runs to the next char 6: a letter, optional arguments, then the
        // closing char 6.
        int e = source.indexOf(6, i + 1);
        // An unpaired char 6 is not a tag: the run before it is written and added to an open link,
        // a line break in that run resets the style, and the char 6 itself is skipped. continue
        // bypasses the shared flush below.
        if (e == -1) {
          if (start != i) {
            String segment = source.substring(start, i);
            if (currentLink != null) {
              int aposn = currentLink.getStart();
              if (aposn > i) {
                int aclip = aposn - i;
                if (aclip < segment.length()) {
                  currentLink.appendText(segment.substring(aclip));
                }
              } else {
                currentLink.appendText(segment);
              }
            }
            if (writeLines(writer, segment, q, base)) {
              if (accStack != null)
                accStack.removeAllElements();
              q = base;
            }
          }
          start = i + 1;
          continue;
        }

        int p = i + 1;
        int h;
        // The letter right after the opening char 6 selects the tag; an empty tag reads the
        // closing char 6 here and falls to the invalid default.
        char bi = source.charAt(p);
        switch (bi) {
          // 'B' raises the bold depth and 'B-' lowers it; for example B, B, B- goes 1, 2, 1, so
          // only the first tag makes a bold style.
          case 'B': // bold
            h = p + 1;
            if (h < e && source.charAt(h) == '-') {
              --fontweight;
              if (fontweight != 0)
                break;
            } else {
              ++fontweight;
              if (fontweight != 1)
                break;
            }
            s = writer.addStyle(null, q);
            StyleConstants.setBold(s, fontweight > 0);
            break;
          case 'C': // color
            Color fg = null;
            Color newColor = null;
            // A bare 'C' resets both colors to base. Otherwise the first color is '-' for
            // unchanged, '.' for the base foreground, or a parseColor value.
            if (++p == e) {
              s = writer.addStyle(null, q);
              StyleConstants.setForeground(s, StyleConstants
                  .getForeground(base));
              StyleConstants.setBackground(s, StyleConstants
                  .getBackground(base));
              break;
            }
            char bic = source.charAt(p);
            if (bic == '-') {
              ++p;
            } else if (bic == '.') {
              fg = StyleConstants.getForeground(base);
              ++p;
            } else {
              MutableInt mi = new MutableInt();
              // Adding advanced plus one moves past the whole color: 1 for a single hex digit, 7
              // for '#' and six digits.
              fg = parseColor(source, p, mi);
              if (fg == null)
                invalid = true;
              else
                p += mi.getIntValue() + 1;
            }
            if (invalid)
              break;
            // With no second color, the tag only sets the foreground, and the background is copied
            // from q.
            if (p == e) {
              if (fg != null) {
                s = writer.addStyle(null, q);
                StyleConstants.setForeground(s, fg);
                StyleConstants.setBackground(s, StyleConstants
                    .getBackground(q));
                if (!hasContrast(s))
                  s = null;
              }
              break;
            }
            // The second color uses the same '-', '.' or parseColor forms, and characters after it
            // up to the closing char 6 are ignored. For 'C#FF0000.' the text turns (255,0,0) on
            // the base background.
            bic = source.charAt(p);
            if (bic == '-') {
              newColor = null;
            } else if (bic == '.') {
              newColor = StyleConstants.getBackground(base);
            } else {
              MutableInt mi = new MutableInt();
              newColor = parseColor(source, p, mi);
              if (newColor == null)
                invalid = true;
            }
            if (invalid)
              break;
            if (fg == null && newColor == null)
              break;
            s = writer.addStyle(null, q);
            if (fg != null)
              StyleConstants.setForeground(s, fg);
            if (newColor != null)
              StyleConstants.setBackground(s, newColor);
            else
              StyleConstants.setBackground(s, StyleConstants.getBackground(q));
            // A result with too little contrast is dropped, leaving q in force.
            if (!hasContrast(s))
              s = null;
            break;
          // These tags are accepted and removed without changing the style.
          case 'E':
          case 'K':
          case 'X':
            break;
          // 'F' alone restores the base size. 'F+n' or 'F-n' adds to or subtracts from the current
          // size, with n taken as 1 when absent, so size 12 with 'F-2' gives 10; 'Fn' sets n
          // directly. A sign followed by a non-digit is invalid.
          case 'F': // font size
            if (++p == e) {
              s = writer.addStyle(null, q);
              StyleConstants.setFontSize(s, StyleConstants.getFontSize(base));
              break;
            }
            bic = source.charAt(p);
            boolean relative = false;
            boolean minus = false;
            if (minus = bic == '-') {
              relative = true;
            } else if (bic == '+') {
              relative = true;
            }
            int fontSize = -1;
            if (relative) {
              if (++p == e) {
                fontSize = 1;
              } else {
                h = p;
                // The scan needs no bound because it stops at the closing char 6 at the latest.
                while (isDigit(source.charAt(p)))
                  ++p;
                if (h != p) {
                  try {
                    fontSize = new Integer(source.substring(h, p)).intValue();
                  } catch (Exception exc) {
                    if (Debug.enabled)
                      exc.printStackTrace();
                    fontSize = -1;
                  }
                }
              }
              if (fontSize != -1) {
                s = writer.addStyle(null, q);
                StyleConstants.setFontSize(s,
                    StyleConstants.getFontSize(s) + (minus ? -1 : 1)
                        * fontSize);
              } else {
                invalid = true;
              }
            } else if (isDigit(bic)) {
              int begin = p + 1;
              while (begin < e && isDigit(source.charAt(begin)))
                ++begin;
              try {
                fontSize = new Integer(source.substring(p, begin)).intValue();
              } catch (Exception exc) {
                if (Debug.enabled)
                  exc.printStackTrace();
                invalid = true;
              }
              if (!invalid) {
                s = writer.addStyle(null, q);
                StyleConstants.setFontSize(s, fontSize);
              }
            } else {
              invalid = true;
            }
            break;
          case 'I': // italics
            h = p + 1;
            if (h < e && source.charAt(h) == '-') {
              --italics;
              if (italics != 0)
                break;
            } else {
              ++italics;
              if (italics != 1)
                break;
            }
            s = writer.addStyle(null, q);
            StyleConstants.setItalic(s, italics > 0);
            break;
          // An opening 'L' at depth 1 makes the link style and starts a ReplyBuffer at the source
          // index after the 'L'. Text before that index is clipped when appended, so the run
          // flushed just before this tag never lands in the link. The closing 'L-' restores the
          // saved style.
          case 'L': // link
          {
            h = p + 1;
            if (h < e && source.charAt(h) == '-') {
              --linked;
              if (linked != 0)
                break;
            } else {
              ++linked;
              if (linked != 1)
                break;
            }
            if (linked > 0) {
              s = writer.addStyle(null, q);
              ReplyBuffer rb = new ReplyBuffer(p + 1);
              s.addAttribute(ChatDocument.LINK, rb);
              StyleConstants.setUnderline(s, true);
              StyleConstants.setForeground(s, ChatDocument.BLUE);
              StyleConstants.setFontFamily(s, ChatDocument.monoFont.getFamily());
              if (rowStack == null)
                rowStack = new Stack();
              rowStack.push(q);
              currentLink = rb;
              break;
            }
            if (rowStack != null && !rowStack.isEmpty()) {
              s = (Style)rowStack.pop();
            }
            // On close, the pending run is added to the link here, before currentLink is cleared,
            // because the shared flush below adds text only while a link is open; that flush still
            // writes the run in the link style.
            if (currentLink != null) {
              if (start < i) {
                String tempStr = source.substring(start, i);
                int tempLim = currentLink.getStart();
                if (tempLim > start) {
                  int clip = tempLim - start;
                  if (clip < tempStr.length()) {
                    tempStr = tempStr.substring(clip);
                    currentLink.appendText(tempStr);
                  }
                } else {
                  currentLink.appendText(tempStr);
                }
              }
              currentLink = null;
            }
            break;
          }
          // 'N' returns to base without clearing the depth counters, unlike char 15.
          case 'N': // normal
            s = base;
            break;
          // 'P' alone restores the base family; 'PP' picks the sans font and 'PF' the monospace
          // font.
          case 'P': // font family
            if (++p == e) {
              s = writer.addStyle(null, q);
              StyleConstants.setFontFamily(s, StyleConstants
                  .getFontFamily(base));
              break;
            }
            bic = source.charAt(p);
            if (bic == 'P') {
              s = writer.addStyle(null, q);
              StyleConstants.setFontFamily(s, ChatDocument.sansFont.getFamily());
            } else if (bic == 'F') {
              s = writer.addStyle(null, q);
              StyleConstants.setFontFamily(s, ChatDocument.monoFont.getFamily());
            } else {
              invalid = true;
            }
            break;
          // S, U and V follow the same depth rules as B for strikethrough, underline and reverse
          // video.
          case 'S': // strikethrough
            h = p + 1;
            if (h < e && source.charAt(h) == '-') {
              --strikethrough;
              if (strikethrough != 0)
                break;
            } else {
              ++strikethrough;
              if (strikethrough != 1)
                break;
            }
            s = writer.addStyle(null, q);
            StyleConstants.setStrikeThrough(s, strikethrough > 0);
            break;
          case 'U': // underline
            h = p + 1;
            if (h < e && source.charAt(h) == '-') {
              --underline;
              if (underline != 0)
                break;
            } else {
              ++underline;
              if (underline != 1)
                break;
            }
            s = writer.addStyle(null, q);
            StyleConstants.setUnderline(s, underline > 0);
            break;
          case 'V': // reverse video
            h = p + 1;
            if (h < e && source.charAt(h) == '-') {
              --reverse;
              if (reverse != 0)
                break;
            } else {
              ++reverse;
              if (reverse != 1)
                break;
            }
            s = writer.addStyle(null, q);
            StyleConstants.setForeground(s, StyleConstants.getBackground(q));
            StyleConstants.setBackground(s, StyleConstants.getForeground(q));
            break;
          // Unknown letters mark the tag invalid; b = e below still removes it, so a bad tag never
          // shows as text.
          default:
            invalid = true;
            break;
        }
        b = e;
      }
      // The run before the code is written with the old style q. If writeLines found a line break
      // in it, q returns to base and the code's new style s is dropped.
      if (start < i) {
        String segment = source.substring(start, i);
        if (currentLink != null) {
          int aposn = currentLink.getStart();
          if (aposn > start) {
            int aclip = aposn - start;
            if (aclip < segment.length()) {
              currentLink.appendText(segment.substring(aclip));
            }
          } else {
            currentLink.appendText(segment);
          }
        }
        if (writeLines(writer, segment, q, base)) {
          q = base;
          s = null;
          if (accStack != null)
            accStack.removeAllElements();
        }
      }
      // Invalid codes change nothing; otherwise the old style is saved and s becomes current.
      if (!invalid) {
        if (s != null) {
          if (accStack == null)
            accStack = new Stack();
          accStack.push(q);
          q = s;
        }
        if (textToAppendOnSource != null) {
          if (currentLink != null) {
            currentLink.appendText(textToAppendOnSource);
          }
          writeLines(writer, textToAppendOnSource, q, base);
        }
      }
      // Continue after the control sequence just handled.
      i = b;
      start = b + 1;
    }
    // Writes the text after the last code, again adding to an open link only the part at or after
    // the link's start.
    if (start < source.length()) {
      String segment = source.substring(start);
      if (currentLink != null) {
        int aposn = currentLink.getStart();
        if (aposn > start) {
          int aclip = aposn - start;
          if (aclip < segment.length()) {
            currentLink.appendText(segment.substring(aclip));
          }
        } else {
          currentLink.appendText(segment);
        }
      }
      writeLines(writer, segment, q, base);
    }
  }

  /**
   * Uses the platform separator; writeLines would treat its CR or LF as a line break.
   */
  public void writeNewline(ChatDocument writer) {
    writer.appendText(lineSeparator);
  }

  /**
   * Package-private and abstract, so only subclasses in app.irc can implement it.
   */
  abstract void writeBody(ChatDocument writer);

}
