package app.irc;

/**
 * Compares IRC names case-insensitively under one of three mappings chosen by the mode field.
 */
public class CaseMapping {
  private int f_mode;
  public final static int ASCII_MODE = 1;
  public final static int RFC1459_MODE = 2;
  public final static int STRICT_RFC1459_MODE = 3;
  public final static int DEFAULT_MODE = RFC1459_MODE;
  /**
   * Shared instance in RFC1459 mode; setMode on it changes behaviour for every user of DEFAULT.
   */
  public final static CaseMapping DEFAULT = new CaseMapping();
  private final static int ASCII_VALUE = 1;
  private final static int RFC1459_VALUE = 2;
  private final static int STRICT_RFC1459_VALUE = 3;

  public CaseMapping(int mode) {
    f_mode = mode;
  }

  public CaseMapping() {
    this(DEFAULT_MODE);
  }

  public int getMode() {
    return f_mode;
  }

  public void setMode(int mode) {
    f_mode = mode;
  }

  // Returns true if string starts with specified prefix. A null or empty prefix
  // matches any string
  public boolean startsWith(String str, String prefix) {
    if (prefix == null || prefix.length() == 0)
      return true;
    if (str == null || str.length() == 0)
      return false;

    // A prefix longer than the string cannot match, and substring below would throw for it.
    if (prefix.length() > str.length())
      return false;
    return compareStrings(str.substring(0, prefix.length()), prefix) == 0;
  }

  // Returns the index of first character in both strings that doesn't match
  public int matchScore(String str1, String str2) {
    // Either string null gives 0, meaning they differ from the first character.
    if (str1 == null || str2 == null)
      return 0;

    int minLength = Math.min(str1.length(), str2.length());
    for (int i = 0; i < minLength; i++)
      if (compareChars(str1.charAt(i), str2.charAt(i)) != 0)
        return i;
    return minLength;
  }

  // Returns 0 if both characters are equal, -1 if char1 is less than char2 or 1
  // if char1 is greater than char2
  public int compareChars(char char1, char char2) {
    if (f_mode == ASCII_MODE) {
      char1 = Character.toUpperCase(char1);
      char2 = Character.toUpperCase(char2);
    }
    else {
      // Every mode other than ASCII folds {}| onto []\; only RFC1459 mode also folds ~ onto ^,
      // strict mode does not.
      char1 = Character.toUpperCase(char1);
      char2 = Character.toUpperCase(char2);
      if (char1 == '{')
        char1 = '[';
      else if (char1 == '}')
        char1 = ']';
      else if (char1 == '|')
        char1 = '\\';
      if (char2 == '{')
        char2 = '[';
      else if (char2 == '}')
        char2 = ']';
      else if (char2 == '|')
        char2 = '\\';
      if (f_mode == RFC1459_MODE) {
        if (char1 == '~')
          char1 = '^';
        if (char2 == '~')
          char2 = '^';
      }
    }
    if (char1 < char2)
      return -1;
    if (char1 > char2)
      return 1;
    return 0;
  }

  // Returns 0 if both strings are equal, -1 if string1 is less than string2 or 1
  // if string1 is greater than string2. If any of the strings is null, it is
  // considered to be an empty string
  public int compareStrings(String str1, String str2) {
    // Null counts as empty, so null equals "" and sorts before any non-empty string.
    if (str1 == null) {
      if (str2 == null || str2.length() == 0)
        return 0;
      return -1;
    }
    if (str2 == null) {
      if (str1.length() == 0)
        return 0;
      return 1;
    }
 
    if (f_mode == ASCII_MODE) {
      // Result is clamped to -1, 0 or 1 to keep the same contract as the loop below.
      int diff = str1.compareToIgnoreCase(str2);
      if (diff < 0)
        return -1;
      if (diff > 0)
        return 1;
      return 0;
    }

    int length1 = str1.length();
    int length2 = str2.length();
    int minLength = Math.min(length1, length2);
    for (int i = 0; i < minLength; i++) {
      char char1 = Character.toUpperCase(str1.charAt(i));
      char char2 = Character.toUpperCase(str2.charAt(i));
      if (char1 == '{')
        char1 = '[';
      else if (char1 == '}')
        char1 = ']';
      else if (char1 == '|')
        char1 = '\\';
      if (char2 == '{')
        char2 = '[';
      else if (char2 == '}')
        char2 = ']';
      else if (char2 == '|')
        char2 = '\\';
      if (f_mode == RFC1459_MODE) {
        if (char1 == '~')
          char1 = '^';
        if (char2 == '~')
          char2 = '^';
      }
      if (char1 < char2)
        return -1;
      if (char1 > char2)
        return 1;
    }

    // With equal common prefixes the shorter string sorts first, e.g. "ab" before "abc".
    if (length1 < length2)
      return -1;
    if (length1 > length2)
      return 1;
    return 0;
  }

  public int compare(String str1, String str2) {
    return compareStrings(str1, str2);
  }

  // Returns index of str within source, or -1 if str is not found starting from fromIndex
  public int indexOfIgnoreCase(String source, int fromIndex, String str) {
    if (source == null || str == null || str.length() == 0)
      return -1;

    // ASCII mode uppercases whole strings; a negative fromIndex is treated as 0 by indexOf but
    // also accepted by the loop below.
    if (f_mode == ASCII_MODE)
      return source.toUpperCase().indexOf(str.toUpperCase(), fromIndex);
    int strLength = str.length();
    boolean equal;
    // Only start positions where the whole str still fits are tried, e.g. source length 5 and str
    // length 2 gives i from fromIndex to 3.
    for (int i = fromIndex; i <= source.length()-strLength; i++) {
      equal = true;
      for (int j = i; j < i+strLength; j++) {
        char char1 = Character.toUpperCase(source.charAt(j));
        char char2 = Character.toUpperCase(str.charAt(j-i));
        if (char1 == '{')
          char1 = '[';
        else if (char1 == '}')
          char1 = ']';
        else if (char1 == '|')
          char1 = '\\';
        if (char2 == '{')
          char2 = '[';
        else if (char2 == '}')
          char2 = ']';
        else if (char2 == '|')
          char2 = '\\';
        if (f_mode == RFC1459_MODE) {
          if (char1 == '~')
            char1 = '^';
          if (char2 == '~')
            char2 = '^';
        }
        if (char1 != char2) {
          equal = false;
          break;
        }
      }
      if (equal)
        return i;
    }

    return -1;
  }

  //
  // Wildcard matching
  //
  
  // Returns true if two characters are equal under the given wildcard case mode
  private boolean charsEqual(char char1, char char2, int caseMode) {
    // Folding applies in ASCII and RFC1459 wildcard modes; strict wildcard mode falls back to
    // plain uppercase comparison.
    boolean forceEquality = caseMode == CaseMapping.ASCII_MODE || caseMode == CaseMapping.RFC1459_MODE;
    if (forceEquality) {
      char1 = Character.toUpperCase(char1);
      char2 = Character.toUpperCase(char2);
      if (char1 == '{')
        char1 = '[';
      else if (char1 == '}')
        char1 = ']';
      else if (char1 == '|')
        char1 = '\\';
      if (char2 == '{')
        char2 = '[';
      else if (char2 == '}')
        char2 = ']';
      else if (char2 == '|')
        char2 = '\\';
      // Checks the object's mode, not the wildcard mode passed in.
      if (f_mode == CaseMapping.RFC1459_MODE) {
        if (char1 == '~')
          char1 = '^';
        if (char2 == '~')
          char2 = '^';
      }
      return char1 == char2;
    }
    return Character.toUpperCase(char1) == Character.toUpperCase(char2);
  }

  // Updates case mode depending on current character
  private int updateWildcardMode(char c, int caseMode) {
    // Mode advances one way as characters are consumed: ASCII becomes RFC1459 after '!', which
    // becomes strict after '@'.
    if (caseMode == CaseMapping.ASCII_MODE) {
      if (c == '!')
        caseMode = CaseMapping.RFC1459_MODE;
    }
    else if(caseMode == CaseMapping.RFC1459_MODE) {
      if (c == '@')
        caseMode = CaseMapping.STRICT_RFC1459_MODE;
    }
    return caseMode;
  }

  // Returns true if string matches specified wildcard pattern (case insensitive)
  public boolean matchesWildcard(String str, String pattern) {
    return matchWildcard(str, pattern, ASCII_MODE);
  }

  // Returns true if string matches specified wildcard pattern. Case insensitive for nicks,
  // servers and channel names
  private boolean matchWildcard(String str, String pattern,
                                int caseMode) {
    int p, t;
    // An empty pattern never matches, not even an empty string.
    if (str == null || pattern == null || pattern.length() == 0)
      return false;
 
    t = p = 0;
    do {
      switch (pattern.charAt(p)) {
        case '?':
          // '?' consumes exactly one character, so an empty str throws here.
          caseMode = updateWildcardMode(str.charAt(t), caseMode);
          p++;
          t++;
          break;

        case '*':
          p++;
          if (p == pattern.length())
            return true;
          // Consecutive '*' and '?' after a star are skipped; a trailing run of them matches any
          // remainder.
          while (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == '*'))
            p++;
          if (p == pattern.length())
            return true;

          // Tries each later position whose character equals the next literal and recurses on the
          // rest; false when none succeeds.
          do {
            char curChar = str.charAt(t);
            caseMode = updateWildcardMode(curChar, caseMode);
            if (charsEqual(pattern.charAt(p), curChar, caseMode))
              if (matchWildcard(str.substring(t), pattern.substring(p), caseMode))
                return true;
            t++;
          }
          while (t < str.length());
          return false;

        default:
          char curChar = str.charAt(t);
          caseMode = updateWildcardMode(curChar, caseMode);
          if (charsEqual(pattern.charAt(p), curChar, caseMode))
            p++;
          else
            return false;
          t++;
          break;
      }
 
      // The pattern is used up, so the match holds only if the string is used up too.
      if (p == pattern.length())
        return t == str.length();
 
      // The string is used up, so the match holds only if the rest of the pattern is all '*'.
      if (t == str.length())
        return pattern.substring(p).replace("*", "").length() == 0;
    } while (true);
  }
}
