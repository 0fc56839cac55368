/*
 * Sends one plain-text mail over an SMTP dialogue and prepares its text for the wire. sendMail
 * opens a socket and runs greeting, HELO, MAIL FROM, one RCPT TO per comma-separated address, and
 * DATA in that fixed order, checking each reply code with expectReply before it writes the
 * headers, the body from encodeBody and the closing dot line. encodeBody and the public wrapText
 * both use findLineBreak to locate line ends and appendWrapped to break overlong lines at spaces,
 * and both can double a leading dot. Teardown always goes through disconnect. probeServer reuses
 * the same connect and greeting steps without sending a mail.
 */
package app.browser;

import app.debug.Debug;
import app.value.MutableBoolean;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
* This class is capable to send simple RFC 822 mails via SMTP to a mail server.
*
*/

public class SmtpMailer {
    /**
     * Sender and recipient feed both the envelope commands and the From/To headers; recipient may
     * hold several comma-separated addresses.
     */
    private String sender;
    private String recipient;
    private String subject;
    private String body;
    /**
     * Optional values: a null mailer, inReplyTo or references omits that header, and a null
     * signature adds no signature block.
     */
    private String mailer;
    private String signature;
    private String inReplyTo;
    private String references;
    /**
     * Longest body line before encodeBody wraps it; -1 turns wrapping off, because encodeBody
     * skips wrapping for that value.
     */
    private int wrapWidth = DEFAULT_WRAP_WIDTH;

    public final static int DEFAULT_PORT = 25;
    public final static int DEFAULT_WRAP_WIDTH = 72;
    // Error codes.
    public final static int NO_ERROR = 0;
    /**
     * Codes 1 and 2 cover socket and stream setup, while 10 to 15 name the SMTP step whose reply
     * code did not match.
     */
    public final static int CONNECT_FAILED = 1;
    public final static int TRANSFER_ERROR = 2;
    public final static int GREETING_ERROR = 10;
    public final static int HELO_ERROR = 11;
    public final static int SENDER_ERROR = 12;
    public final static int RECIPIENT_ERROR = 13;
    public final static int DATA_ERROR = 14;
    public final static int BODY_ERROR = 15;

    /**
     * SMTP commands, headers and body lines must end in CRLF whatever the platform line separator
     * is.
     */
    public final static String CRLF = "\r\n";

    public SmtpMailer(String sender, String recipient, String subject, String body) {
        this.sender = sender;
        this.recipient = recipient;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Maps a status from sendMail to a user message, with several step codes sharing one text;
     * NO_ERROR yields null and unlisted codes fall to the default.
     */
    public String errorMessage(int errorCode) {
        switch (errorCode) {
        case CONNECT_FAILED:
            return "Could not connect to the mail server!";
        case TRANSFER_ERROR:
            return "Transfer error!";
        case GREETING_ERROR:
        case HELO_ERROR:
            return "Could not initialize the mail transfer!";
        case SENDER_ERROR:
        case RECIPIENT_ERROR:
        case DATA_ERROR:
        case BODY_ERROR:
            return "Could not send the mail!";
        case NO_ERROR:
            return null;
        default:
            return "Unknown error!";
        }
    }

    public String getSender() {
        return this.sender;
    }

    public String getRecipient() {
        return this.recipient;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getBody() {
        return this.body;
    }

    public String getMailer() {
        return this.mailer;
    }

    public void setMailer(String mailer) {
        this.mailer = mailer;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    public int getWrapWidth() {
        return this.wrapWidth;
    }

    public void setWrapWidth(int wrapWidth) {
        this.wrapWidth = wrapWidth;
    }

    /**
    * Sends the mail to a mail server on default TCP port 25.
    * @param host the host to connect to.
    * @return The status of the operation, valid is NO_ERROR if everything is all right.
    */
    public int send(String host) {
        return sendMail(host, DEFAULT_PORT);
    }

    /**
    * Tests if the given mail server host accepts connections on the given port.
    * @param host the host to connect to.
    * @param port the port to connect to.
    * @return true, if the server accepted, otherwise false.
    */
    public static boolean probeServer(String host, int port) {
        Socket toHost = null;
        BufferedReader fromHost = null;
        PrintWriter toHostWriter = null;

        try {
            toHost = new Socket(host, port);
        }
        catch (Exception e) {
            return false;
        }

        try {
            // ISO-8859-1 maps each char to exactly one byte, which matches the charset declared in
            // the mail headers.
            fromHost = new BufferedReader(new InputStreamReader(toHost.getInputStream(), "ISO-8859-1"));
            toHostWriter = new PrintWriter(new OutputStreamWriter(toHost.getOutputStream(), "ISO-8859-1"));
        }
        catch (Exception e) {
            disconnect(toHost, fromHost, toHostWriter, false);
            return false;
        }
        // Only the 220 greeting is checked, and the connection is closed without QUIT whether or
        // not it arrives.
        if (!expectReply(fromHost, "220")) {
            disconnect(toHost, fromHost, toHostWriter, false);
            return false;
        }

        disconnect(toHost, fromHost, toHostWriter, false);
        return true;
    }

    /**
    * Sends the mail to a mail server on a configurable TCP port.
    * @param host the host to connect to.
    * @param port the port to connect to
    * @return The status of the operation, valid is NO_ERROR if everything is all right.
    */
    public int sendMail(String host, int port) {
        Socket toHost = null;
        BufferedReader fromHost = null;
        PrintWriter toHostWriter = null;

        try {
            toHost = new Socket(host, port);
        }
        catch (Exception e) {
            return CONNECT_FAILED;
        }
        try {
            fromHost = new BufferedReader(new InputStreamReader(toHost.getInputStream(), "ISO-8859-1"));
            toHostWriter = new PrintWriter(new OutputStreamWriter(toHost.getOutputStream(), "ISO-8859-1"));
        }
        catch (Exception e) {
            return TRANSFER_ERROR;
        }
        // Until MAIL FROM has been sent, failures close the connection without QUIT; later steps
        // use quit instead.
        if (!expectReply(fromHost, "220")) {
            disconnect(toHost, fromHost, toHostWriter, false);
            return GREETING_ERROR;
        }
        // If the local host name cannot be resolved, HELO is sent with an empty name rather than
        // aborting.
        String domain = "";
        try {
            domain = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            if (Debug.enabled) {
                e.printStackTrace();
            }
        }
        toHostWriter.print("HELO " + domain + CRLF);
        toHostWriter.flush();
        if (!expectReply(fromHost, "250")) {
            disconnect(toHost, fromHost, toHostWriter, false);
            return HELO_ERROR;
        }
        // singleLine keeps a line break inside the address from ending this command and starting
        // another.
        toHostWriter.print("MAIL FROM:<" + singleLine(this.sender) +  ">" + CRLF);
        toHostWriter.flush();
        if (!expectReply(fromHost, "250")) {
            quit(toHost, fromHost, toHostWriter);
            return SENDER_ERROR;
        }
        // RCPT TO names one mailbox: each address of a comma-separated recipient gets its own.
        String[] recipients = this.recipient.split(",");
        for (int i = 0; i < recipients.length; i++) {
            toHostWriter.print("RCPT TO:<" + singleLine(recipients[i].trim()) + ">" + CRLF);
            toHostWriter.flush();
            if (!expectReply(fromHost, "250")) {
                quit(toHost, fromHost, toHostWriter);
                return RECIPIENT_ERROR;
            }
        }
        // DATA must be answered with 354 before any header or body text may be sent.
        toHostWriter.print("DATA" + CRLF);
        toHostWriter.flush();
        if (!expectReply(fromHost, "354")) {
            quit(toHost, fromHost, toHostWriter);
            return DATA_ERROR;
        }
        // The To header carries the whole recipient string, not the split list used for RCPT TO.
        toHostWriter.print("To: " + singleLine(this.recipient) + CRLF);
        toHostWriter.print("From: " + singleLine(this.sender) + CRLF);
        // The US locale gives English day and month names, and Z gives a numeric zone offset, as
        // mail date headers expect.
        toHostWriter.print("Date: " + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()) +  CRLF);
        toHostWriter.print("Subject: " + singleLine(this.subject) + CRLF);
        if (this.mailer != null) {
            toHostWriter.print("X-Mailer: "+ singleLine(this.mailer) + CRLF);
        }
        if (this.inReplyTo != null) {
            toHostWriter.print("In-Reply-To: " + singleLine(this.inReplyTo) + CRLF);
        }
        if (this.references != null) {
            toHostWriter.print("References: " + singleLine(this.references) + CRLF);
        }
        toHostWriter.print("Content-Type: text/plain; charset=ISO-8859-1; format=flowed" + CRLF);
        toHostWriter.print("Content-Transfer-Encoding: 8bit" + CRLF);
        // The empty line ends the header block; everything after it is body.
        toHostWriter.print(CRLF);
        // The signature follows a line holding "-- ", so body "Hi" with signature "sig" becomes
        // "Hi\r\n-- \r\nsig" before encoding.
        String encodedBody = this.body;
        if (this.signature != null) {
            if (this.body == null) {
                encodedBody = "-- " + CRLF + this.signature;
            }
            else {
                encodedBody = this.body + CRLF + "-- " + CRLF + this.signature;
            }
        }
        if (encodedBody != null) {
            toHostWriter.print(encodeBody(encodedBody, this.wrapWidth));
        }
        // A dot alone on a line ends the data; the leading CRLF makes sure the dot starts its own
        // line even when the body does not end with a break.
        toHostWriter.print(CRLF + "." + CRLF);
        toHostWriter.flush();
        // A 250 reply after the dot means the server accepted the mail.
        if (!expectReply(fromHost, "250")) {
            quit(toHost, fromHost, toHostWriter);
            return BODY_ERROR;
        }
        quit(toHost, fromHost, toHostWriter);
        return NO_ERROR;
    }

    /**
     * Returns the index of the first \r or \n at or after startPos, or -1 when there is none, and
     * sets hasCRLF when that break is \r followed by \n. For "ab\r\ncd" the result is 2 with
     * hasCRLF true; for "ab\ncd\r\n" it is 2 with hasCRLF false. With no break, hasCRLF also ends
     * up true, because min and crlf are both -1, but callers stop before reading it then.
     */
    private static int findLineBreak(String body, int startPos, MutableBoolean hasCRLF) {
        int cr = body.indexOf('\r', startPos);
        int nl = body.indexOf('\n', startPos);
        int crlf = body.indexOf(CRLF, startPos);

        // The min would be enough to find the next line break. But we need to compare
        // the indexes to know the type of the line break.
        int min = cr;
        if ((nl != -1) && ((min == -1) || (nl < min))) {
            min = nl;
        }
        if ((crlf != -1) && (crlf < min)) {
            min = crlf;
        }

        if (hasCRLF != null) {
            hasCRLF.set(min == crlf);
        }
        return min;
    }

    /**
     * Wraps at the default width with the platform line separator and no dot escaping.
     */
    public static String wrap(String text) {
        return wrapText(text, DEFAULT_WRAP_WIDTH, false, false);
    }

    /**
     * Walks the text line by line, handing each line longer than wrapIndex to appendWrapped and,
     * when escapeDot is set, doubling a leading dot on the other lines. The buffer is created only
     * on the first change, so unchanged text is returned as the same instance, and null or empty
     * input comes back as is. Existing line breaks are kept as they are.
     */
    public static String wrapText(String body, int wrapIndex, boolean crlfBreak, boolean escapeDot) {
        if ((body == null) || (body.length() == 0)) {
            return body;
        }
        StringBuffer bodyBuf = null;
        int length = body.length();
        MutableBoolean hasCRLF = new MutableBoolean();
        int prevLfIndex = 0;
        int currentIndex = 0;
        boolean done;

        do {
            int lfIndex = findLineBreak(body, currentIndex, hasCRLF);
            done = (lfIndex == -1);
            if (lfIndex == -1) {
                lfIndex = length;
            }
            if ((lfIndex - currentIndex) > wrapIndex) {
                if (bodyBuf == null) {
                    bodyBuf = new StringBuffer();
                }
                // Copies the untouched text between the last edit and this line before the
                // rewritten part.
                bodyBuf.append(body.substring(prevLfIndex, currentIndex));
                appendWrapped(body, currentIndex, lfIndex, wrapIndex, bodyBuf, crlfBreak, escapeDot);
                // prevLfIndex moves to the break itself, so the break characters are copied with
                // the next untouched span.
                prevLfIndex = lfIndex;
            }
            else if (escapeDot && (currentIndex < length) && (body.charAt(currentIndex) == '.')) {
                if (bodyBuf == null) {
                    bodyBuf = new StringBuffer();
                }
                bodyBuf.append(body.substring(prevLfIndex, currentIndex));
                bodyBuf.append('.');
                // prevLfIndex stays on the dot, so the original dot is copied later, right after
                // the added one.
                prevLfIndex = currentIndex;
            }
            if (done) {
                break;
            }
            // Skips past the break: one character for \n or a lone \r, two for \r\n.
            currentIndex = lfIndex + 1;
            if (hasCRLF.isValue()) {
                currentIndex++;
            }
        } while (true);
        if (bodyBuf != null) {
            if (prevLfIndex < length) {
                bodyBuf.append(body.substring(prevLfIndex));
            }
            return bodyBuf.toString();
        }
        return body;
    }

    // Breaks the line between start and end at spaces so that no part is longer than wrapIndex.
    private static void appendWrapped(String text, int start, int end, int wrapIndex, StringBuffer builder, boolean crlfBreak, boolean escapeDot) {
        int index;
        int linestart;
        String lineBreak;

        // With crlfBreak unset, the inserted breaks use the platform separator, which for wrap()
        // matches a local display.
        lineBreak = crlfBreak ? CRLF : System.getProperty("line.separator");
        index = start;
        for (linestart = start;;) {
            int pos = index + wrapIndex;
            // Each piece that becomes a new line gets its leading dot doubled as well, not just
            // the original line start.
            if (escapeDot && (index < end) && (text.charAt(index) == '.')) {
                builder.append('.');
            }
            // Once the rest fits within wrapIndex, it is appended whole and nothing more is
            // inserted.
            if (pos >= end) {
                builder.append(text.substring(linestart, end));
                return;
            }
            // Searches backward from the width limit for a space. For "aaa bbb ccc" with width 5,
            // the search stops at index 3, "aaa" is written with a break, and the next piece
            // starts at 4; the same step then yields "bbb", and "ccc" fits, giving
            // "aaa\r\nbbb\r\nccc". The space at each break is dropped.
            while ((pos > index) && (text.charAt(pos) != ' ')) {
                pos--;
            }
            if (text.charAt(pos) == ' ') {
                builder.append(text.substring(linestart, pos));
                builder.append(lineBreak);
                index = linestart = pos + 1;
                continue;
            }
            // With no space inside the window, the word runs on to the next space or the line end,
            // so a word longer than the width is kept whole on its own line.
            pos = index + wrapIndex;
            while ((pos < end) && (text.charAt(pos) != ' ')) {
                pos++;
            }
            builder.append(text.substring(linestart, pos));
            builder.append(lineBreak);
            if ((pos + 1) >= end) {
                break;
            }
            index = linestart = pos + 1;
        }
    }

    /**
     * Works like wrapText with dot escaping and CRLF breaks always on, and it also rewrites every
     * lone \n or \r as CRLF. For example, "a\nb" becomes "a\r\nb". A wrapAfter of -1 skips
     * wrapping while still escaping dots and normalising breaks.
     */
    private String encodeBody(String body, int wrapAfter) {
        if ((body == null) || (body.length() == 0)) {
            return body;
        }
        int length = body.length();
        MutableBoolean hasCRLF = new MutableBoolean();
        StringBuffer builder = null;
        int prevPos = 0;
        int currentPos = 0;
        boolean done;

        do {
            int pos = findLineBreak(body, currentPos, hasCRLF);
            done = (pos == -1);
            if (pos == -1) {
                pos = length;
            }
            if ((wrapAfter != -1) && ((pos - currentPos) > wrapAfter)) {
                if (builder == null) {
                    builder = new StringBuffer();
                }
                builder.append(body.substring(prevPos, currentPos));
                appendWrapped(body, currentPos, pos, wrapAfter, builder, true, true);
                prevPos = pos;
            }
            else if ((currentPos < length) && (body.charAt(currentPos) == '.')) {
                if (builder == null) {
                    builder = new StringBuffer();
                }
                builder.append(body.substring(prevPos, currentPos));
                builder.append('.');
                prevPos = currentPos;
            }
            if (done) {
                break;
            }
            // A break that is not already \r\n is flushed up to its position, replaced by CRLF,
            // and its single character is skipped by moving prevPos past it.
            if (!hasCRLF.isValue()) {
                if (builder == null) {
                    builder = new StringBuffer();
                }
                builder.append(body.substring(prevPos, pos));
                builder.append(CRLF);
                currentPos = pos + 1;
                prevPos = currentPos;
            }
            else {
                // A proper CRLF is left in the text, so it is copied with the next untouched span.
                currentPos = pos + 2;
            }
        } while (true);
        if (builder != null) {
            if (prevPos < length) {
                builder.append(body.substring(prevPos));
            }
            return builder.toString();
        }
        return body;
    }

    // Replaces line break characters so that the value stays on one command or header line.
    private static String singleLine(String value) {
        // Null passes through, so the callers' concatenation writes "null" as text.
        if (value == null) {
            return value;
        }
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Sends QUIT before closing, for failures after the session is set up and for the normal end.
     */
    private static void quit(Socket toHost, BufferedReader fromHost, PrintWriter toHostWriter) {
        disconnect(toHost, fromHost, toHostWriter, true);
    }

    /**
     * The optional QUIT is flushed before anything is closed. The reader, writer and socket are
     * then closed in that order, each in its own try so that one failure still lets the rest
     * close; errors are printed only in debug mode.
     */
    private static void disconnect(Socket toHost, BufferedReader fromHost, PrintWriter toHostWriter, boolean quit) {
        if ((toHostWriter != null) && quit) {
            toHostWriter.print("QUIT" + CRLF);
            toHostWriter.flush();
        }
        if (fromHost != null) {
            try {
                 fromHost.close();
            } catch (Exception e) {
                if (Debug.enabled) {
                    e.printStackTrace();
                }
            }
        }
        if (toHostWriter != null) {
            try {
                toHostWriter.close();
            } catch (Exception e) {
                if (Debug.enabled) {
                    e.printStackTrace();
                }
            }
        }
        if (toHost != null) {
            try {
                toHost.close();
            } catch (Exception e) {
                if (Debug.enabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The lines of a multi-line reply ("250-...") are read up to its last line ("250 ..."), which
     * is checked by prefix. Any exception while reading counts as a failed reply.
     */
    private static boolean expectReply(BufferedReader fromHost, String expected) {
        String line = null;

        try {
            line = fromHost.readLine();
            while ((line.length() > 3) && (line.charAt(3) == '-')) {
                line = fromHost.readLine();
            }
            if (line.startsWith(expected)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            if (Debug.enabled) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Manual check that prints two status codes: one for a short mail, and one for a body mixing
     * \n, \r\n and lone \r breaks, lines starting with '.', non-ASCII letters and a line longer
     * than the wrap width.
     */
    public static void main(String[] args) {
        SmtpMailer simpleMail = new SmtpMailer("test@abc.com", "test@mailbox.example", "test", "this is a test ");
        System.out.println(simpleMail.send("smtp.tiscalinet.ch"));

        SmtpMailer wrapTestMail = new SmtpMailer("test@abc.com", "test@mailbox.example", "test", 
            "this is a test\nhiho\n.hiho\u00E4\u00F6\u00FC. \r\n.\r\nwhere am I\r" + "this is a very long line just to check if the line break algorithm is really working as expected, ok some more words to obtain a long enough text line");
        System.out.println(wrapTestMail.send("smtp.tiscalinet.ch"));
    }
}
