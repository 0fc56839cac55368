package app.irc;

import java.util.Vector;

/**
 *  Model for a generic IRC protocol line. A <code>String</code> is
 *  parsed and an effort is made to identify the portions of the line:
 *  <em>prefix</em>, <em>command</em>, and the <em>parameter string</em>.
 *  Methods are provided for commonly cracking up the parameter string
 *  into an array of <code>String</code>s, sub-parameter arrays (using
 *  a character other than <code>' '</code> to split the parameter string
 *  as well), or for obtaining selected portions of the parameter string.
 *
 */
public class IrcMessage {
   /**
    * The prefix of the IRC message.
    */
   private String prefix = null;

   /**
    * The command of the IRC message.
    */
   private String command = null;

   /**
    * The parameters of the IRC message.
    */
   private String params = null;

   /**
    * The line used to generate the IRC message.
    */
   private String line = null;

   public final int PREFIX_SLOT = 0;
   public final int COMMAND_SLOT = 1;
   public final int PARAMS_SLOT = 2;

   /**
    *  Initializes a new <code>IrcMessage</code> based on the given line.
    *
    *  @param line  the line to parse
    */
   public IrcMessage (String line) {
      parse (line);
   }

   public IrcMessage () {
   }

   /**
    *  Obtains the original, unparsed line.
    *
    *  @return   the original line passed to the constructor
    */
   public String getLine () {
      return (line);
   }

   /**
    *  Parses <code>line</code> into its constituent components. It should
    *  not normally be necessary to call this directly since any calls to
    *  the constructor automatically invoke <code>parse</code>.
    *
    *  @param line  line to parse
    */
   public void parse (String line) {
      // The line is kept even when it is null or empty, so getLine always returns exactly what was
      // last passed to parse.
      this.line = line;

      // The fields are reset first, so a re-parse never keeps components from an earlier line.
      prefix = null;
      command = null;
      params = null;

      // parse out the message. The format is:
      //   [:prefix ]command params

      if (line == null || line.length () == 0)
         return;

      int i = 0;

      // look for the prefix
      if (line.charAt (0) == ':') {
         // A lone ":" is left with every field null. Only line records what was passed.
         if (line.length () == 1)
            return;

         // Starts at 0 so the scan begins on the colon itself, and stops at the first space. For
         // ":nick!u@h PRIVMSG #c :hi" this leaves i at 10 and the prefix as "nick!u@h".
         for (i = 0;
              i < line.length () && line.charAt (i) != ' ';
              i++)
              ;
         prefix = line.substring (1, i);
         // skip space
         for (; i < line.length () && line.charAt (i) == ' '; i++)
            ;
         // A line that holds only a prefix followed by spaces keeps its prefix but gets no command
         // and no params.
         if (i == line.length ())
            return;
      }

      int j = i;

      // next token is the command
      for (; i < line.length () && line.charAt (i) != ' '; i++)
         ;
      // Only a line that starts with a space gets here with a zero-length command, which is then
      // left null; a one-character command is kept.
      if (j == i)
         return;

      command = line.substring (j, i);

      // skip space
      for (; i < line.length () && line.charAt (i) == ' '; i++)
         ;
      if (i == line.length ())
         return;

      // params extends to end of string
      params = line.substring (i);
   }

   /**
    *  Obtains the <em>prefix</em> of this IRC message.
    *
    *  @return   the prefix, without the preceding colon
    */
   public String getPrefix () {
      return (prefix);
   }

   /**
    *  Obtains the <em>command</em> of this IRC message.
    *
    *  @return   the command
    */
   public String getCommand () {
      return (command);
   }

   /**
    *  Obtains the <em>command</em> of this IRC message as a number.
    *
    *  @return   the command as an integer
    */
   public int getNumericCommand () {
      // Only a command of exactly three characters counts. For example, "001" gives 1 and
      // "PRIVMSG" gives -1.
      if (command == null || command.length () != 3)
         return (-1);

      try {
         // A non-numeric three-character command makes the parse throw, and that is reported as
         // -1.
         return (new Integer (command).intValue ());
      } catch (Exception e) {
         return (-1);
      }
   }

   /**
    *  Checks to see if a message is a three-digit numeric.
    *
    *  @return  <code>true</code> if the command is a three-digit numeric
    */
   public boolean isNumericCommand () {
      return (getNumericCommand () != -1);
   }

   /**
    *  Obtains the parameter string of this IRC message.
    *
    *  @return   the parameter string
    */
   public String getParams () {
      return (params);
   }

   /**
    *  Obtains the parameter string of this IRC message, starting at element 
    *  <code>num</code> (or the whole string if <code>num</code> is <code>0</code>
    *  or less).
    *
    *  For example, to obtain the <code>key of the JOIN command</code> you
    *  would use <code>getParamsAfter (1)</code>.
    * 
    *  @param num   initial parameter to include
    *  @return    the truncated parameter string, or <code>null</code> if none
    */
   public String getParamsAfter (int num) {
      if (params == null)
         return (null);

      if (num <= 0)
         return (params);

      int i = 0;
      // Each pass skips one word and the spaces after it. For params "#c key :x", num 1 gives "key
      // :x". Running out of words gives null.
      while (num != 0) {
         for (; i < params.length () && params.charAt (i) != ' '; i++)
            ;

         // skip space
         for (; i < params.length () && params.charAt (i) == ' '; i++)
            ;
         if (i == params.length ())
            return (null);

         num--;
      }

      return (params.substring (i));
   }

   /**
    *  Obtains the parameter string as an array with flag <code>1</code>
    *  set (see {@link #getParamArray(int)}).
    *
    *  @return  the parameter array
    */
   public String[] getParamArray () {
      return (getParamArray (1));
   }

   /**
    *  Obtains the parameter string as an array with the mode flags
    *  <code>flags</code>. Currently there are two bit values:
    *
    *  <ul>
    *  <li>1 - The colon is stripped from the first parameter that
    *  starts with <em>:</em>.</li>
    *  <li>2 - Splitting stops at the first parameter that starts with
    *  <em>:</em>; that parameter and the rest are left out.</li>
    *  </ul>
    *
    *  @param flags mode flags
    */
   public String[] getParamArray (int flags) {
      if (params == null)
         return (null);

      Vector v = new Vector ();
      int i = 0, j;

      boolean isTrailing = false;

      // The do-while runs at least once. params is never empty after parse, so charAt(j) here is
      // in range.
      do {
         j = i;

         for (; i < params.length () && params.charAt (i) != ' '; i++)
            ;

         // Only the first parameter that starts with ':' loses its colon under flag 1. Later
         // parameters that start with ':' keep theirs.
         if ((flags & 1) == 1
             && isTrailing == false && params.charAt (j) == ':') {
            isTrailing = true;
            j++;
         }

         // Under flag 2 the colon test sees j after any stripping from flag 1. So with both flags
         // set, the first ':' parameter is kept with its colon removed.
         if ((flags & 2) == 2
                && j < params.length () && params.charAt (j) == ':') {
            break;
         }

         v.addElement (params.substring (j, i));

         // skip space
         for (; i < params.length () && params.charAt (i) == ' '; i++)
            ;
      } while (i != params.length ());

      String[] array = new String[v.size ()];
      for (int k = 0; k < v.size (); k++)
         array[k] = (String) v.elementAt (k);

      return (array);
   }

   /**
    *  Obtains the <code>index</code>th parameter.
    *
    *  @param index  the parameter to find
    *  @return  the parameter or <code>null</code> if none
    */
   public String getParam (int index) {
      return (findParam (index, true));
   }

   /**
    *  Obtains the <code>index</code>th parameter.
    *
    *  @param index    the parameter to find
    *  @param trailing should the trailing colon be ignored or not
    *  @return   the parameter or <code>null</code> if none
    */
   public String findParam (int index, boolean trailing) {
      if (params == null)
         return (null);

      int i = 0;
      int j = 0;
      int count = 0;
      boolean isTrailing = false;

      do {
         j = i;
         for (; i < params.length () && params.charAt (i) != ' '; i++)
            ;

         // The colon is stripped only from the first parameter that starts with ':'. After that,
         // isTrailing stays true, so later parameters are returned as they are.
         if (count == index) {
            if (trailing == true && isTrailing == false && params.charAt (j) == ':') {
               isTrailing = true;
               j++;
            }
            return (params.substring (j, i));
         }

         if (isTrailing == false)
            isTrailing = params.charAt (j) == ':';

         // skip space
         for (; i < params.length () && params.charAt (i) == ' '; i++)
            ;
         // An index past the last parameter gives null. A negative index never matches count, so
         // it also ends here with null.
         if (i == params.length ())
            return (null);

         count++;
      } while (true);
   }

   /**
    *  Obtains the <code>index</code>th parameter as an array of comma-separated 
    *  values. This is used for obtaining the list of channels and keys in IRC
    *  <em>JOIN</em> commands.
    *
    *  @param index    the parameter to find
    *  @return  the values in the parameter, or <code>null</code> if none
    */
   public String[] getParamItems (int index) {
      return (splitParam (index, ','));
   }

   /**
    *  Returns the <code>index</code>th parameter, split on <code>splitOn</code>.
    *
    *  @param index    the parameter to find
    *  @param splitOn  the separator character for the parameter array
    *  @return   the values in the parameter or <code>null</code> if none
    */
   public String[] splitParam (int index, char splitOn) {
      String p = getParam (index);
      if (p == null)
         return (null);

      Vector v = new Vector ();
      int i = 0, j;
      // Splitting on ',' turns "a,,b" into "a", "", "b". A trailing separator adds no empty item,
      // and an empty parameter yields one empty string.
      do {
         j = i;
         for (; i < p.length () && p.charAt (i) != splitOn; i++)
            ;
         v.addElement (p.substring (j, i));
      } while (++i < p.length ());

      String array[] = new String[v.size ()];
      for (int k = 0; k < v.size (); k++)
         array[k] = (String) v.elementAt (k);

      return (array);
   }

   /**
    *
    *  Obtains the <em>sender</em> of this IRC message (derived from
    *  message's prefix field). This method is an <code>alias</code> for
    *  <code>getNick</code>.
    *
    *  @return  the sender or <code>null</code> if none
    */
   public String getSender () {
      return (getNick ());
   }

   /**
    *
    *  Obtains the nick from a prefix string (<em>nick!user@host</em> or 
    *  just <em>target</em>). If only a user name or host is included
    *  then that is returned in place of a nick.
    *
    *  @param forWhom Nick of the sender.
    *
    *  @return  the <code>nick</code> portion
    */
   public static String nickFrom (String forWhom) {
      return (extractNick (forWhom));
   }

   /**
    *
    *  Obtains the nick from the message's prefix. If only a user name or host
    *  is included then that is returned in place of a nick.
    *
    *  @return  the <code>nick</code> portion
    */
   public String getNick () {
      return (extractNick (prefix));
   }

   /**
    *
    *  Obtains the nick from a prefix string (<em>nick!user@host</em> or 
    *  just <em>target</em>). If only a nick is included then that is
    *  returned in place of a nick.
    *
    *  @param forWhom Nick of the sender.
    *
    *  @return  the <code>nick</code> portion
    */
   public static String extractNick (String forWhom) {
      if (forWhom == null)
         return (null);

      // '!' is checked before '@', so in "n!u@h" the nick is "n". A prefix such as "u@h" gives
      // "u", and a bare server name comes back whole.
      int i = forWhom.indexOf ("!");
      if (i != -1)
         return (forWhom.substring (0, i));

      i = forWhom.indexOf ("@");
      if (i != -1)
         return (forWhom.substring (0, i));

      return (forWhom);
   }

   /**
    *  Obtains the <em>user name</em> of this IRC message (derived from
    *  message's prefix field). The user name is defined as the
    *  portion of the prefix that is between the <code>!</code> and the
    *  <code>@</code>.
    *
    *  @return  the user name or <code>null</code> if none
    */
   public String getUser () {
      if (prefix == null)
         return (null);

      int i = prefix.indexOf ("!");
      if (i == -1)
         return (null);
      i++;

      // The '@' is looked for only after the '!'. With no '@', the user runs to the end of the
      // prefix.
      int j = prefix.indexOf ("@", i);
      if (j == -1)
         j = prefix.length ();

      return (prefix.substring (i, j));
   }

   /**
    *  Obtains the <em>host name</em> of this IRC message (derived from
    *  message's prefix field). The host name is defined as the
    *  portion of the prefix that is after the <code>\@</code>.
    *
    *  @return  the host name or <code>null</code> if none
    */
   public String getHost () {
      if (prefix == null)
         return (null);

      int i = prefix.indexOf ("@");
      if (i != -1)
         return (prefix.substring (i + 1));

      return (null);
   }

   /**
    *
    *  Obtains the <em>user name</em> and <em>host name</em> of this IRC message 
    *  (derived from message's prefix field). The user name and host name are 
    *  returned together, separated by a <code>\@</code>. That is, the first 
    *  <code>!</code> is located and the remainder of the string is returned.
    *
    *  @return  the user name and host name string or <code>null</code> if none
    */
   public String getUserAndHost () {
      return (extractUserAndHost (prefix));
   }

   /**
    *  Obtains the <em>user name</em> and <em>host name</em> of this IRC message 
    *  (derived from message's prefix field). The user name and host name are 
    *  returned together, separated by a <code>\@</code>. That is, the first 
    *  <code>!</code> is located and the remainder of the string is returned.
    *
    *  @param fromWhom From part of the prefix.
    *
    *  @return  the user name and host name string or <code>null</code> if none
    */
   public static String extractUserAndHost (String fromWhom) {
      if (fromWhom == null)
         return (null);

      int i = fromWhom.indexOf ("!");
      if (i == -1)
         return (null);

      return (fromWhom.substring (i + 1));
   }

   /**
    *  Obtains the <em>trailing</em> part of the parameter string. This
    *  is defined as the portion of the parameter string after the
    *  <em>:...</em> marker.
    */
   public String getTrailing () {
      return (getTrailingWords (0));
   }

   /**
    *  Obtains the <em>trailing</em> part of the parameter string. This
    *  is defined as the portion of the parameter string after the
    *  <em>:...</em> marker. When <code>maxWords</code> is positive, the
    *  result instead starts that many words before the marker (or at the
    *  first word, if there are fewer) and includes the marker. A zero or
    *  negative value is the same as {@link #getTrailing}.
    *
    * @param maxWords  number of words to include
    */
   public String getTrailingWords (int maxWords) {
      if (params == null)
         return (null);

      // The first ':' anywhere in params is taken as the marker, even when it sits inside an
      // earlier word.
      int i = params.indexOf (":");
      if (i == -1)
         return (null);

      if (maxWords <= 0)
         return (params.substring (i + 1));

      int j = i - 1;

      // skip whitespace
      for (; j >= 0 && params.charAt (j) == ' '; j--)
         ;
      // Words are counted backwards from the marker. For "a b c :t" with maxWords 2 the result is
      // "b c :t". If the marker is preceded only by spaces, the marker is stripped as though
      // maxWords were 0.
      if (j >= 0) {
         // look for last maxWords words
         int k = j;
         do {
            for (; k >= 0 && params.charAt (k) == ' '; k--)
               ;
            if (k == -1)
               break;

            for (; k >= 0 && params.charAt (k) != ' '; k--)
               ;
            i = k + 1;

            if (--maxWords == 0)
               break;
         } while (true);
      } else {
         i++;
      }

      return (params.substring (i));
   }

   /**
    *  Obtains the last word in the before the trailing marker
    *  <em>:...</em>.
    */
   public String getLastWord () {
      return (getWordBefore (0));
   }

   /**
    *  Obtains the nth to last word in the before the trailing marker
    *  <em>:...</em>. If <code>n</code> is zero, then it's the same
    *  as <code>getLastWord</code>. If <code>n</code> is greater than
    *  or equal to the number of words <code>null</code> is returned.
    */
   public String getWordBefore (int n) {
      if (params == null)
         return (null);

      int i = params.indexOf (":");
      if (i == -1)
         return (null);

      // skip whitespace
      do {
         // The pre-decrement steps off the marker and later onto the previous word. With n past
         // the first word, the scan reaches -1 and returns null.
         for (i--; i >= 0 && params.charAt (i) == ' '; i--)
            ;
         if (i == -1)
            return (null);

         int end = i + 1;

         for (; i >= 0 && params.charAt (i) != ' '; i--)
            ;
         i++;

         if (n == 0)
            return (params.substring (i, end));

         n--;
      } while (true);
   }

   /**
    *  Obtains the <em>trailing</em> part of the parameter string split
    *  on whitespace into an array.
    */
   public String[] getTrailingArray () {
      String s = getTrailing ();

      if (s == null)
         return (null);

      Vector v = new Vector ();
      int i = 0, j;
      // Runs of spaces between words are collapsed. An empty trailing part still yields one empty
      // string.
      do {
         j = i;
         for (; i < s.length () && s.charAt (i) != ' '; i++)
            ;
         v.addElement (s.substring (j, i));

         // skip whitespace
         for (; i < s.length () && s.charAt (i) == ' '; i++)
            ;
      } while (i != s.length ());

      String array[] = new String[v.size ()];
      for (int k = 0; k < v.size (); k++)
         array[k] = (String) v.elementAt (k);

      return (array);
   }

   /**
    *  Obtains the <em>source name</em>: the first word after the
    *  trailing marker <em>:...</em>, or the first word of the parameter
    *  string if there is no marker. Returns <code>null</code> if the
    *  parameter string starts with the marker.
    */
   public String getSourceName () {
      if (params == null)
         return (null);

      int i = params.indexOf (":");
      // With no marker, indexOf gives -1 and the increment makes i 0, so the first word of params
      // is used.
      if (i == 0)
         return (null);

      // skip the :
      i++;

      int j = i;
      // find the end of the first word
      for (; j < params.length () && params.charAt (j) != ' '; j++)
        ;

      // This is reached when the marker is followed directly by a space or by the end of params.
      if(j == i)
        return(null);

      return (params.substring (i, j));
   }
}
// class IrcMessage
