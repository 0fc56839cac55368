/*
 * Collects static helpers for AWT and Swing chores, number, size, date and duration formatting,
 * XML and HTML escaping, IPv4 arithmetic and two small calculators. formatFileSize scales a byte
 * count and hands the quotient to formatNumber. formatElapsed, escape, formatSize and beep simply
 * forward to another method. evaluateRpn and the infix evaluator share parseConstant,
 * applyFunction and applyOperator, which return null for an unknown word so the caller can try the
 * next interpretation. Both evaluators signal failure by returning null and putting a message into
 * the MutableString they are given; no state survives between calls.
 */
package app.value;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JDialog;

import app.debug.Debug;

/**
 * Holds only static helpers apart from toString, so an instance carries no data of its own.
 */
public class XmlEscaper {
    static final String version = "1.00";
    static final String Author = "Alex Sample";

    /**
     * Bit flags for formatDuration's flags argument; they combine with OR, so SHORT_UNITS |
     * ROUND_UP is 3 and asks for both.
     */
    public static final int SHORT_UNITS = 1;
    public static final int ROUND_UP = 2;

    /**
     * Combined with getCopyright by toString.
     */
    public static String getVersion() {
        return "TTools Version " + version;
    }

    public static String getCopyright() {
        return "(c) 2000-2003 by " + Author;
    }

    /**
     * Asks the default AWT toolkit for the size of the primary screen on every call; nothing is
     * cached.
     */
    public static Dimension getScreenSize() {
        Dimension dimScreen;
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        dimScreen = toolkit.getScreenSize();

        return dimScreen;
    }

    /**
     * Resolves sURL as a resource relative to comp's class, so a path without a leading slash is
     * looked up in that class's package. The MediaTracker keyed by id 0 makes the call block until
     * loading finishes, so the caller receives a fully decoded image rather than one that fills in
     * asynchronously.
     */
    public static Image loadImage(String sURL, Component comp) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        MediaTracker mediaTracker;
        Image image;

        URL url = comp.getClass().getResource(sURL);
        image = toolkit.getImage(url);

        mediaTracker = new MediaTracker(comp);
        mediaTracker.addImage(image, 0);

        try {
            // An interruption ends the wait early, and the image is then returned as far as it has
            // loaded.
            mediaTracker.waitForID(0);
        } catch (InterruptedException ex) { }

        return image;
    }

    /**
     * Passing two nulls leaves out both optional body attributes, giving a plain "<body>" tag.
     */
    public static String htmlHeaderTitle(String title) {
        return htmlHeader(title, (URL)null, (String)null);
    }

    /**
     * Builds only the opening part of a page; htmlFooter closes the body and html tags it leaves
     * open. Each optional argument adds one attribute, and its text is inserted exactly as given.
     * For example, title "T", no image and backgroundColor "#FFFFFF" end with "<body
     * bgcolor=\"#FFFFFF\">" followed by a newline.
     */
    public static String htmlHeader(String title, URL imageURL, String backgroundColor) {
        String buffer = "<html>\n<head>\n" +
                        " <title>" + title + "</title>\n" +
                        "</head>\n" +
                        "<body";

        if (imageURL != null) {
            buffer += " background=\"" + imageURL + "\"";
        }
        if (backgroundColor != null) {
            buffer += " bgcolor=\"" + backgroundColor + "\"";
        }
        // The body tag stays open until here so that either attribute can be appended before it is
        // closed.
        buffer += ">\n";

        return buffer;
    }

    public static String htmlFooter() {
        String buffer = "</body>\n</html>";

        return buffer;
    }

    /**
     * Always yields exactly two uppercase digits. The byte is sign-extended by the shift, but
     * masking with 0xF keeps only the nibble, so (byte)255, which is -1, gives "FF" and 10 gives
     * "0A".
     */
    public static String toHex(byte b) {
        char chars[] = new char[2];

        chars[0] = "0123456789ABCDEF".charAt((b >> 4) & 0xF);
        chars[1] = "0123456789ABCDEF".charAt(b & 0xF);

        return new String(chars);
    }

    /**
     * Concatenates the red, green and blue channels with no leading '#' and drops alpha. new
     * Color(255, 128, 0) gives "FF8000". The byte casts are harmless because toHex masks each
     * nibble.
     */
    public static String toHexColor(Color color) {
        if (color == null) {
            return null;
        }

        return toHex((byte)color.getRed()) + toHex((byte)color.getGreen()) + toHex((byte)color.getBlue());
    }

    /**
     * Replaces the five characters < > & ' " with entities. Null gives null. Input that is already
     * escaped is escaped again: "&lt;" becomes "&amp;lt;".
     */
    @SuppressWarnings("oss.InefficientStringBuffering")
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }

        // Every character is examined once and only appended, so the '&' inside an entity that was
        // just written is never escaped a second time within the same call.
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '&':
                buffer.append("&amp;");
                break;
            case '\'':
                buffer.append("&apos;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            default:
                buffer.append(c);
                break;
            }
        }

        return buffer.toString();
    }

    /**
     * Uses the same mapping as escapeXml, including &apos; for the single quote.
     */
    @SuppressWarnings("oss.InefficientStringBuffering")
    public static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '&':
                buffer.append("&amp;");
                break;
            case '\'':
                buffer.append("&apos;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            default:
                buffer.append(c);
                break;
            }
        }

        return buffer.toString();
    }

    /**
     * Works on the text of Double's string form and never rounds. Digits past iMaxPost are cut
     * off, and missing ones are padded with zeros up to iMinPost. Infinity and NaN come back
     * unchanged because their text has no digits to adjust.
     */
    public static String formatNumber(double fNumber, int iMinPost, int iMaxPost) {
        if (Double.isInfinite(fNumber) || Double.isNaN(fNumber)) {
            return fNumber + "";
        }

        StringBuffer buffer = new StringBuffer(fNumber + "");
        int iPost = -1;
        int i;

        // iPost becomes the index of the decimal point, or stays -1 if there is none.
        for (i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '.') {
                iPost = i;
                break;
            }
        }

        if (iPost == -1) {
            if (iMinPost > 0) {
                for (i = 0; i < buffer.length(); i++) {
                    if (buffer.charAt(i) >= '0' && buffer.charAt(i) <= '9') {
                        continue;
                    }

                    break;
                }

                buffer.insert(i++, '.');

                for (int a = 0; a < iMinPost; a++) {
                    buffer.insert(i, '0');
                }
            }
        } else {
            // iPost now points at the first fraction digit, and the scan below stops at the first
            // non-digit. That may be the 'E' of an exponent, so an exponent survives the trimming.
            iPost++;

            for (i = iPost; i < buffer.length(); i++) {
                if (buffer.charAt(i) >= '0' && buffer.charAt(i) <= '9') {
                    continue;
                }

                break;
            }

            // iNum counts the fraction digits. For "1.5" with iMinPost 3, iNum is 1, so two zeros
            // are inserted to give "1.500".
            int iNum = i - iPost;

            // Removes p digits directly before position i by shifting the rest left and shortening
            // the buffer. "1.23456" with iMaxPost 3 becomes "1.234", which is truncated rather
            // than rounded. "1.2345E10" becomes "1.234E10", because the shift carries the exponent
            // along.
            if (iNum > iMaxPost) {
                int p = iNum - iMaxPost;

                for (int a = i - p; a < buffer.length() - p; a++) {
                    buffer.setCharAt(a, buffer.charAt(a + p));
                }

                buffer.setLength(buffer.length() - p);
            } else if (iNum < iMinPost) {
                int p = iMinPost - iNum;

                for (int a = 0; a < p; a++) {
                    buffer.insert(i, '0');
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Pads with spaces on the right up to iLen and never truncates. A string that is already long
     * enough is returned as it is. Null counts as length 0, so null with iLen 3 gives three
     * spaces, but null with iLen 0 or less gives null back.
     */
    public static String padRight(String sString, int iLen) {
        int iSize = (sString != null ? sString.length() : 0);

        if (iSize >= iLen) {
            return sString;
        }

        char[] chars = new char[iLen];
        int i;

        for (i = 0; i < iSize; i++) {
            chars[i] = sString.charAt(i);
        }
        for (i = iSize; i < iLen; i++) {
            chars[i] = ' ';
        }

        return new String(chars);
    }

    /**
     * Chooses the largest binary unit (powers of 1024) that keeps the value at least 1, then shows
     * exactly three decimals through formatNumber. 1536 gives "1.500 KBytes", 1023 gives "1023
     * bytes", and any negative count gives "unknown size".
     */
    public static String formatFileSize(long iSize) {
        if (iSize < 0) {
            return "unknown size";
        }

        String sSize, sUnit;

        if (iSize < 1024) {
            sSize = iSize + "";
            sUnit = "bytes";
        } else if (iSize < 1024 * 1024) {
            sSize = formatNumber(((double)iSize) / 1024.0, 3, 3);
            sUnit = "KBytes";
        } else if (iSize < 1024 * 1024 * 1024) {
            sSize = formatNumber(((double)iSize) / 1024.0 / 1024.0, 3, 3);
            sUnit = "MBytes";
        } else if (iSize < 1024L * 1024 * 1024 * 1024) {
            sSize = formatNumber(((double)iSize) / 1024.0 / 1024.0 / 1024.0, 3, 3);
            sUnit = "GBytes";
        } else {
            sSize = formatNumber(((double)iSize) / 1024.0 / 1024.0 / 1024.0 / 1024.0, 3, 3);
            sUnit = "TBytes";
        }

        return sSize + " " + sUnit;
    }

    /**
     * Interprets date as milliseconds since the epoch and formats it in the JVM's default time
     * zone. A new formatter is built on each call, so there is no shared formatter between
     * threads.
     */
    public static String formatDate(long date) {
        Date d = new Date(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        return format.format(d);
    }

    public static String formatElapsed(long ms) {
        return formatDuration(ms, 0);
    }

    /**
     * Shows the largest unit that applies plus every smaller unit down to seconds, or, with
     * ROUND_UP, only the largest unit rounded at its half-way point. SHORT_UNITS only switches the
     * unit labels to single letters. Below one second the integer division gives "0 sec", and a
     * negative input gives "invalid time".
     */
    public static String formatDuration(long ms, int flags) {
        if (ms < 0) {
            return "invalid time";
        }

        if (ms < 1000) {
            return (ms / 1000) + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "s" : "sec");
        } else if (ms < 60 * 1000) {
            return (ms / 1000) + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "s" : "sec");
        } else if (ms < 60 * 60 * 1000) {
            // Splits the duration into whole minutes and leftover seconds. 90000 ms gives 90 s,
            // then 1 min, then 30 s left, so the result is "1 min 30 sec". With ROUND_UP the 30
            // seconds reach the half-way mark and the result is "2 min".
            long sec = ms / 1000;
            long min = sec / 60;

            sec -= min * 60;

            if ((flags & ROUND_UP) == ROUND_UP) {
                if (sec >= 30) {
                    min++;
                }

                return min + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "m" : "min");
            } else {
                return min + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "m" : "min") + " " + sec + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "s" : "sec");
            }
        } else if (ms < 60 * 60 * 24 * 1000) {
            // The cast comes before the division, which is enough here because this branch only
            // sees values below 86400000. 3725000 ms gives 3725 s and 62 min. That splits into 1
            // hour and 2 minutes, with 3725 - 3600 - 120 = 5 seconds left, so the result is "1 hrs
            // 2 min 5 sec".
            int sec = (int)ms / 1000;
            long min = sec / 60;
            long hrs = min / 60;

            min -= hrs * 60;
            sec -= hrs * 60 * 60 + min * 60;

            if ((flags & ROUND_UP) == ROUND_UP) {
                if (min >= 30) {
                    hrs++;
                }

                return hrs + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "h" : "hrs");
            } else {
                return hrs + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "h" : "hrs") + " " + min + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "m" : "min") + " " + sec + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "s" : "sec");
            }
        } else {
            // Each smaller unit subtracts every larger one already taken out. 90000000 ms gives
            // 90000 s, 1500 min and 25 hrs, so days is 1, hrs becomes 1, min becomes 0 and sec
            // becomes 0. With ROUND_UP, 12 or more leftover hours count as one more day.
            int sec = (int)(ms / 1000);
            int min = sec / 60;
            int hrs = min / 60;
            int days = hrs / 24;

            hrs -= days * 24;
            min -= days * 24 * 60 + hrs * 60;
            sec -= days * 24 * 60 * 60 + hrs * 60 * 60 + min * 60;

            if ((flags & ROUND_UP) == ROUND_UP) {
                if (hrs >= 12) {
                    days++;
                }

                return days + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "d" : "days");
            } else {
                return days + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "d" : "days") + " " + hrs + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "h" : "hrs") + " " + min + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "m" : "min") + " " + sec + " " + ((flags & SHORT_UNITS) == SHORT_UNITS ? "s" : "sec");
            }
        }
    }

    /**
     * Appends each element of vItems that list does not already contain, judged by equals through
     * indexOf, and keeps vItems' order. Duplicates inside vItems are added only once, because the
     * first copy is in list by the time the second is checked.
     */
    public static void addAllMissing(Vector list, Vector vItems) {
        for (int i = 0; i < vItems.size(); i++) {
            Object item = vItems.elementAt(i);

            if (list.indexOf(item) == -1) {
                list.addElement(item);
            }
        }
    }

    /**
     * Uses XML escaping, the same mapping that escapeHtml applies.
     */
    public static String escape(String s) {
        return escapeXml(s);
    }

    public static String formatSize(long iSize) {
        return formatFileSize(iSize);
    }

    public static void beep() {
        beep2();
    }

    public static void beep2() {
        Toolkit.getDefaultToolkit().beep();
    }

    public static long ipToLong(InetAddress address) {
        byte[] bytes = address.getAddress();
        long l = 0;

        for (int i = 0; i < bytes.length; i++) {
            l = l | ((long)(bytes[i] & 0xFF)) << (8 * (bytes.length - 1 - i));
        }

        return l;
    }

    /**
     * Reverses ipToLong for a four-byte address by reading the lowest 32 bits as four octets. Any
     * higher bits are ignored.
     */
    public static String longToIp(long l) {
        return "" + ((l >> 24) & 0xFF) + "." + ((l >> 16) & 0xFF) + "." + ((l >> 8) & 0xFF) + "." + (l & 0xFF);
    }

    /**
     * Recognises only the IPv4 ranges 10/8, 172.16/12 and 192.168/16. Any address that is not four
     * bytes long gives false.
     */
    public static boolean isPrivateAddress(InetAddress address) {
        byte[] bytes = address.getAddress();

        if (bytes.length != 4) {
            return false;
        }

        if (bytes[0] == 10) {
            return true;
        }
        // Java bytes are signed, so 172 and 168 must be cast to byte to compare equal. The
        // second-octet range 16 to 31 lies in the positive byte range, so the plain comparison
        // works without a cast.
        if (bytes[0] == (byte)172 && bytes[1] >= 16 && bytes[1] <= 31) {
            return true;
        }
        if (bytes[0] == (byte)192 && bytes[1] == (byte)168) {
            return true;
        }

        return false;
    }

    /**
     * Walks up the getParent chain starting with the component itself, and returns the first Frame
     * found, or null if the top is reached without one.
     */
    public static Frame getParentFrame(Component component) {
        Component c = component;

        while (c != null) {
            if (c instanceof Frame) {
                return (Frame)c;
            }

            c = c.getParent();
        }

        return null;
    }

    /**
     * Works the same way as getParentFrame but stops at the first JDialog.
     */
    public static JDialog getParentDialog(Component component) {
        Component c = component;

        while (c != null) {
            if (c instanceof JDialog) {
                return (JDialog)c;
            }

            c = c.getParent();
        }

        return null;
    }

    /**
     * Case-insensitive, so "E", "e", "PI" and "Pi" are all recognised. Any other word gives null,
     * which tells the evaluators to try functions or operators instead.
     */
    public static Double parseConstant(String res) {
        if (res == null) {
            return null;
        } else if (res.equalsIgnoreCase("e")) {
            return new Double(2.718281828459045235360287471352662498);
        } else if (res.equalsIgnoreCase("pi")) {
            return new Double(3.1415926535897932384626433832795029);
        } else {
            return null;
        }
    }

    /**
     * Maps a case-insensitive function name to a one-argument result. "sqr" squares its argument
     * rather than taking a root. Null or an unknown name gives null, which lets the evaluators try
     * the word as a two-operand operator next.
     */
    public static Double applyFunction(double num, String res) {
        if (res == null) {
            return null;
        }

        double result = 0.0;

        if (res.equalsIgnoreCase("abs")) {
            result = Math.abs(num);
        } else if (res.equalsIgnoreCase("acos")) {
            result = Math.acos(num);
        } else if (res.equalsIgnoreCase("asin")) {
            result = Math.asin(num);
        } else if (res.equalsIgnoreCase("atan")) {
            result = Math.atan(num);
        } else if (res.equalsIgnoreCase("ceil")) {
            result = Math.ceil(num);
        } else if (res.equalsIgnoreCase("cos")) {
            result = Math.cos(num);
        } else if (res.equalsIgnoreCase("exp")) {
            result = Math.exp(num);
        } else if (res.equalsIgnoreCase("floor")) {
            result = Math.floor(num);
        } else if (res.equalsIgnoreCase("log")) {
            result = Math.log(num);
        } else if (res.equalsIgnoreCase("rint")) {
            result = Math.rint(num);
        } else if (res.equalsIgnoreCase("round")) {
            result = (double)Math.round(num);
        } else if (res.equalsIgnoreCase("sin")) {
            result = Math.sin(num);
        } else if (res.equalsIgnoreCase("sqr")) {
            result = num * num;
        } else if (res.equalsIgnoreCase("sqrt")) {
            result = Math.sqrt(num);
        } else if (res.equalsIgnoreCase("tan")) {
            result = Math.tan(num);
        } else {
            return null;
        }

        return new Double(result);
    }

    /**
     * num1 is the left operand, so for "-", "/" and "pow" the order matters. Division follows IEEE
     * rules, so dividing by 0.0 gives an infinity or NaN rather than an exception.
     */
    public static Double applyOperator(double num1, double num2, String res) {
        if (res == null) {
            return null;
        }

        double result = 0.0;

        if (res.equalsIgnoreCase("+")) {
            result = num1 + num2;
        } else if (res.equalsIgnoreCase("-")) {
            result = num1 - num2;
        } else if (res.equalsIgnoreCase("*")) {
            result = num1 * num2;
        } else if (res.equalsIgnoreCase("/")) {
            result = num1 / num2;
        } else if (res.equalsIgnoreCase("max")) {
            result = Math.max(num1, num2);
        } else if (res.equalsIgnoreCase("min")) {
            result = Math.min(num1, num2);
        } else if (res.equalsIgnoreCase("pow")) {
            result = Math.pow(num1, num2);
        } else {
            return null;
        }

        return new Double(result);
    }

    /**
     * Evaluates space-separated tokens in postfix order on one stack. A token is tried in turn as
     * a number, a constant, "dup", a one-argument function of the top value, and finally a binary
     * operator whose left operand is the value below the top. "3 4 -" pushes 3 and 4, pops 4 and
     * then 3, and computes 3 - 4 = -1. The result is the top of the stack once the text runs out;
     * any values under it are dropped.
     */
    public static Double evaluateRpn(String expression, MutableString error) {
        error.setValue(null);

        if (expression == null) {
            return null;
        }

        Stack stack = new Stack();

        int p = 0;
        int size = expression.length();

        while (true) {
            // search beginning
            int startResword = p;

            while (startResword < size) {
                if (expression.charAt(startResword) == ' ') {
                    startResword++;
                } else {
                    break;
                }
            }
            // Reaching the end with an empty stack, as for an empty or all-space expression,
            // returns null without setting an error message.
            if (startResword == size) {
                if (stack.isEmpty()) {
                    return null;
                }

                return (Double)stack.pop();
            }

            // search end
            int endResword = startResword;

            while (endResword < size) {
                if (expression.charAt(endResword) == ' ') {
                    break;
                }

                endResword++;
            }

            p = endResword;

            String res = expression.substring(startResword, endResword);

            // try "Double"
            try {
                // Accepts anything Double's string constructor parses, including forms such as
                // "1e3" or "-2.5". A token that fails here falls through to the word checks.
                stack.push(new Double(res));

                continue;
            } catch (Exception e) { // oss.suppress_check: replaceable
            }

            // try mathematical constants
            try {
                boolean result = false;
                Double dResult;

                dResult = parseConstant(res);
                if (dResult != null) {
                    result = true;
                    stack.push(dResult);
                } else {
                    if (stack.isEmpty()) {
                        error.setValue("Stack underflow!");

                        return null;
                    }

                    // The top value is popped before the word is known, so a word that turns out
                    // not to be a one-argument function needs a second value for the operator
                    // attempt.
                    Double d1 = (Double)stack.pop();

                    if (res.equalsIgnoreCase("dup")) {
                        result = true;
                        stack.push(d1);
                        stack.push(d1);
                    } else {
                        // try mathematical functions
                        dResult = applyFunction(d1.doubleValue(), res);
                        if (dResult != null) {
                            result = true;
                            stack.push(dResult);
                        } else {
                            // try operators
                            if (stack.isEmpty()) {
                                error.setValue("Stack underflow!");

                                return null;
                            }

                            Double d2 = (Double)stack.pop();

                            // d2 was pushed first and is therefore the left operand.
                            dResult = applyOperator(d2.doubleValue(), d1.doubleValue(), res);
                            if (dResult != null) {
                                result = true;
                                stack.push(dResult);
                            }
                        }
                    }
                }

                // Reached when a word matched no function and no operator after two values were
                // popped. The expression is abandoned, so the popped values are not restored.
                if (!result) {
                    error.setValue("Unknown expression: " + res);

                    return null;
                }
            } catch (Exception e2) { // oss.suppress_check: replaceable
                if (Debug.enabled) {
                    e2.printStackTrace();
                }

                error.setValue(e2 + "");

                return null;
            }
        }
    }

    /**
     * Passing a null end marks this as the top level, where a closing bracket with no matching
     * opening bracket is an error.
     */
    public static Double evaluate(String expression, MutableString error) {
        return evaluateInfix(expression, error, null);
    }

    /**
     * Reads the expression left to right with a one-value accumulator, result, and an optional
     * secondOperand and pendingOperation. An operator other than + and - is applied as soon as its
     * right operand arrives, which gives it precedence. + and - are parked on the stack as a
     * value-operator pair and applied later. A bracket calls this method again on the rest of the
     * text, and that call reports in end where its closing bracket sits.
     */
    private static Double evaluateInfix(String expression, MutableString error, MutableInt end) {
        error.setValue(null);

        if (expression == null) {
            return null;
        }

        Stack stack = new Stack();
        double result = 0;
        double secondOperand = 0.0;
        boolean hasLeftOperand = false;
        boolean hasRightOperand = false;
        String pendingOperation = null;

        int p = 0;
        int size = expression.length();

        while (p < size) {
            // search beginning
            int startResword = p;

            while (startResword < size) {
                if (expression.charAt(startResword) == ' ') {
                    startResword++;
                } else {
                    break;
                }
            }
            if (startResword == size) {
                break;
            }

            // search end
            int endResword = startResword;

            double rightOperand = 0.0;
            boolean rightOperandPresent = false;

            String operator = null;

            if (expression.charAt(startResword) == '(') {
                // An opening bracket may start the expression or follow an operator, but it may
                // not follow a complete operand.
                if (hasRightOperand || (hasLeftOperand && pendingOperation == null)) {
                    error.setValue("Wrong bracket!");

                    return null;
                }

                startResword++;

                MutableString error2 = new MutableString();
                MutableInt end2 = new MutableInt(-1);

                // The nested call gets the text after the opening bracket and a fresh end of -1.
                // It stores the position of its closing bracket relative to that substring, so -1
                // left over means the text ran out before a closing bracket appeared.
                Double d = evaluateInfix(expression.substring(startResword), error2, end2);

                if (d == null) {
                    error.setFrom(error2);

                    return null;
                } else if (end2.getIntValue() < 0) {
                    // the bracket was never closed
                    error.setValue("Wrong bracket!");

                    return null;
                } else {
                    rightOperand = d.doubleValue();
                    rightOperandPresent = true;
                }

                // Moves past the whole bracket. If "(1+2)" starts at 0, the nested call sees
                // "1+2)" and reports 3, so endResword is 1 + 3 + 1 = 5, just after the closing
                // bracket.
                endResword = startResword + end2.getIntValue() + 1;
            } else if (expression.charAt(startResword) == ')') {
                // A closing bracket is accepted only inside a nested call and only after a
                // complete operand. "()" gives "Empty bracket!" and "(2 +)" gives "Wrong bracket
                // operation!", because "+" is still pending.
                if (end != null) {
                    if (!hasLeftOperand) {
                        error.setValue("Empty bracket!");

                        return null;
                    }

                    if (pendingOperation == null && !hasRightOperand) {
                        end.replace(startResword);

                        break;
                    } else {
                        error.setValue("Wrong bracket operation!");

                        return null;
                    }
                } else {
                    error.setValue("Wrong bracket!");

                    return null;
                }
            } else if (hasLeftOperand && (!hasLeftOperand || pendingOperation == null)) {
                endResword = startResword;
                operator = null;

                // operators
                char ch = expression.charAt(startResword);

                if (ch == '+' || ch == '-' || ch == '*' || ch == '/') {
                    operator = ch + "";
                    endResword++;
                } else {
                    // A word operator is a run of ASCII letters, such as "max" or "sqrt". Digits
                    // or other symbols end it, so an empty run means nothing usable was found.
                    while (endResword < size) {
                        char ch2 = Character.toUpperCase(expression.charAt(endResword));

                        if (ch2 == ' ' || ch2 < 'A' || ch2 > 'Z') {
                            break;
                        }

                        endResword++;
                    }

                    if (endResword > startResword) {
                        operator = expression.substring(startResword, endResword);
                    }
                }
                if (operator == null) {
                    System.out.println("mop: " + expression.substring(startResword));
                    error.setValue("Missing operator!");

                    return null;
                }
            } else {
                // try "Number"
                MutableInt end2 = new MutableInt();
                // end2 receives how many characters the number took. A null result means the text
                // here is not a number, and it is then tried as a letters-only constant.
                Double d = parseNumber(expression, startResword, end2);

                if (d == null) {
                    endResword = startResword;

                    String sConstant = null;

                    // "e" at the start of a token is first tried as a number, because parseNumber
                    // accepts an exponent marker. That parse fails and the token is read here as
                    // the constant. In "e+1" only "e" is taken, so "+1" then becomes an addition
                    // giving about 3.718.
                    while (endResword < size) {
                        char ch2 = Character.toUpperCase(expression.charAt(endResword));

                        if (ch2 == ' ' || ch2 < 'A' || ch2 > 'Z') {
                            break;
                        }

                        endResword++;
                    }
                    if (endResword > startResword) {
                        sConstant = expression.substring(startResword, endResword);
                    }
                    if (sConstant != null) {
                        d = parseConstant(sConstant);
                    }
                    if (d == null) {
                        error.setValue("Missing number!");

                        return null;
                    } else {
                        rightOperand = d.doubleValue();
                        rightOperandPresent = true;
                    }
                } else {
                    rightOperand = d.doubleValue();
                    rightOperandPresent = true;

                    endResword = startResword + end2.getIntValue();
                }
            }

            p = endResword;

            // The first operand fills result. Later ones become secondOperand and wait for the
            // pending operation to consume them.
            if (rightOperandPresent) {
                if (hasLeftOperand) {
                    if (hasRightOperand) {
                        error.setValue("Syntax error!");
                        return null;
                    }

                    secondOperand = rightOperand;
                    hasRightOperand = true;
                } else {
                    result = rightOperand;
                    hasLeftOperand = true;
                }
            } else {
                if (pendingOperation != null) {
                    error.setValue("Syntax error!");
                    return null;
                }

                pendingOperation = operator;
            }

            if (pendingOperation != null) {
                if (!hasLeftOperand) {
                    error.setValue("Syntax error!");
                    return null;
                }

                // With no right operand yet, the pending word is first tried as a postfix
                // function, so "4 sqrt" turns result into 2 at once. If the word is not a
                // function, it stays pending until its right operand arrives, as in "2 max 5".
                if (!hasRightOperand) {
                    // mathematical functions
                    Double dResult;

                    dResult = applyFunction(result, pendingOperation);
                    if (dResult != null) {
                        result = dResult.doubleValue();
                        pendingOperation = null;
                    }

                    continue;
                } else if (pendingOperation.equals("+") || pendingOperation.equals("-")) {
                    // apply earlier additions first so that + and - evaluate left to right
                    while (!stack.isEmpty()) {
                        String pOperator = (String)stack.pop();

                        result = applyOperator(((Double)stack.pop()).doubleValue(), result, pOperator).doubleValue();
                    }

                    // + and - are deferred on the stack so that other operators bind tighter
                    stack.push(new Double(result));
                    stack.push(pendingOperation);
                    // The right operand becomes the new accumulator, so an operator that binds
                    // tighter applies to it alone. In "2 + 3 * 4", 3 * 4 = 12 is computed before
                    // the parked 2 + is applied, which gives 14.
                    result = secondOperand;
                } else {
                    // try operators
                    Double dResult;

                    dResult = applyOperator(result, secondOperand, pendingOperation);
                    if (dResult != null) {
                        result = dResult.doubleValue();
                    } else {
                        error.setValue("Unknown operation: " + pendingOperation + "!");

                        return null;
                    }
                }

                hasRightOperand = false;
                pendingOperation = null;
            } else if (hasRightOperand) {
                error.setValue("Missing operation!");

                return null;
            }
        }

        // A valid expression ends with one complete value and nothing left pending, so input such
        // as "2 +" or empty input fails here.
        if (pendingOperation != null || hasRightOperand || !hasLeftOperand) {
            error.setValue("Syntax error!");
            return null;
        }

        // Applies the parked + or - to the final accumulator. In the "2 + 3 * 4" trace this
        // combines the parked 2 with 12.
        if (!stack.isEmpty()) {
            while (!stack.isEmpty()) {
                String pOperator = (String)stack.pop();
                Double dResult = applyOperator(((Double)stack.pop()).doubleValue(), result, pOperator);

                if (dResult != null) {
                    result = dResult.doubleValue();
                } else {
                    error.setValue("Internal error!");

                    return null;
                }
            }
        }

        return new Double(result);
    }

    /**
     * Scans the longest prefix shaped like a number: an optional sign or leading '.', then digits
     * with at most one '.' and at most one 'e' or 'E', which may itself carry a sign. Double's
     * parser then checks that prefix. On success end receives the count of characters used;
     * otherwise the result is null and end is left untouched.
     */
    private static Double parseNumber(String expression, int startResword, MutableInt end) {
        char ch1 = expression.charAt(startResword);
        boolean comma = false;
        int i = startResword;

        if (ch1 == '.') {
            comma = true;
            i++;
        } else if (ch1 == '-' || ch1 == '+') {
            i++;
        }

        boolean numberE = false;
        boolean gotNumber;
        int len = expression.length();

        // Each pass consumes at most one element and continues only while something was consumed.
        // In a do-while, continue jumps to the gotNumber test, so the loop goes on only after a
        // match.
        do {
            gotNumber = false;

            if (i < len) {
                char ch = expression.charAt(i);

                if (ch >= '0' && ch <= '9') {
                    gotNumber = true;
                    i++;

                    continue;
                }
            }

            if (i < len) {
                char ch = expression.charAt(i);

                if (!comma && ch == '.') {
                    gotNumber = true;
                    comma = true;
                    i++;

                    continue;
                }

                if (!numberE && (ch == 'e' || ch == 'E')) {
                    gotNumber = true;
                    numberE = true;
                    i++;

                    if (i < len) {
                        ch = expression.charAt(i);

                        if (ch == '-' || ch == '+') {
                            i++;

                            continue;
                        }
                    }

                    continue;
                }
            }
        } while (gotNumber);

        // Nothing matched at all. A lone sign does advance i, but "-" then fails in the parser
        // below and also gives null.
        if (startResword == i) {
            return null;
        }

        try {
            Double d = new Double(expression.substring(startResword, i));

            end.replace(i - startResword);

            return d;
        } catch (Exception e) { // oss.suppress_check: suppress
            return null;
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(getVersion());
        buffer.append(" ");
        buffer.append(getCopyright());

        return buffer.toString();
    }
}
