/*
 * Runs one DCC file transfer over a connection supplied by DccConnection, either sending a local
 * file or receiving into one. The constructor sets transferState, and isSending() uses it to
 * choose the streams in prepareStreams, the needsInput/needsOutput flags and which loop
 * onConnected runs. Resume state (resuming, offset, awaitingResponse) is set before the connection
 * starts. It comes from setResumeOffset, connectReverse or prepareSaveTo, and prepareSaveTo blocks
 * on this object's monitor until acceptResume notifies it or resumeTimeout runs out. Progress and
 * the final status go to the TransferView set through setListener.
 */
package app.irc;

import app.debug.Debug;
import app.ui.TransferDialog;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * One DCC file transfer. transferState decides the direction: the two SEND states send, and every other
 * state receives.
 */
public class DccTransfer extends DccConnection
        implements ActionListener {
    // properties
    private String name;
    /**
     * Local file: given by the send constructor, and on receive stays null until prepareSaveTo
     * accepts a target, which receiveFile requires.
     */
    private File file;

    private String fileName;
    /**
     * Parent directory plus file name, built by prepareSaveTo on receive or passed in on send.
     */
    private String fullPath;
    private long fileSize;
    /**
     * When true, neither side exchanges 4-byte position acknowledgements, so the sender needs no
     * input stream and the receiver no output stream.
     */
    private boolean noAcks;

    /**
     * Not read here except to be passed unchanged into every TransferRequest.
     */
    private String token;

    // acknowledgement streams
    private DataInputStream ackInput; // for 32Bit values
    private DataOutputStream ackOutput; // for 32Bit values

    // transfer
    private int sendBufferSize = 8192;

    /**
     * Also the step size for receive acknowledgements: receiveFile acks only at multiples of this
     * value past the starting offset, plus a final ack of the exact total.
     */
    private int receiveBufferSize = 4096;

    /**
     * Milliseconds prepareSaveTo waits for acceptResume before dropping the resume.
     */
    private int resumeTimeout = 30000;

    /**
     * Milliseconds a reverse send may wait for connectReverse before actionPerformed closes it.
     */
    private int reverseTimeout = 30000;

    // status
    private TransferView listener = null;
    /**
     * Set when the transfer starts at offset; sendFile then skips offset bytes of the file.
     */
    private boolean resuming = false;
    /**
     * True only between a resume request in prepareSaveTo and either acceptResume or the timeout;
     * acceptResume ignores calls while it is false.
     */
    private boolean awaitingResponse = false;
    /**
     * Bytes already present at the receiver; counted as transferred from the start so progress and
     * acks cover the whole file.
     */
    private long offset = 0; // used for resume
    private Timer timeoutTimer = null;

    /**
     * One of the four STATE_ constants; the two SEND values make isSending() true, and every other
     * value means receive.
     */
    private int transferState;

    // constants
    public static final int STATE_SEND = 1;
    public static final int STATE_SEND_REVERSE = 2;
    public static final int STATE_RECEIVE = 3;
    public static final int STATE_RECEIVE_RESUME = 4;

    /**
     * Receive with a known peer address and port; the file is chosen later through prepareSaveTo
     * or saveTo.
     */
    public DccTransfer(IrcConnection server, Vector listeners, String nick, String userHost,
                       String fileName, String name, long size,
                       InetAddress addr, int port, boolean noAcks,
                       boolean secure,
                       String token) {

        super(server, listeners, nick, userHost, addr, port, secure, true);

        this.fileName = fileName;
        this.name = name;
        fileSize = size;
        this.noAcks = noAcks;

        this.token = token;

        this.file = null;
        fullPath = null;
        transferState = STATE_RECEIVE;
    }

    // receive resume
    public DccTransfer(IrcConnection server, Vector listeners, String nick,
                       String fileName, String name, long size,
                       boolean noAcks, boolean secure,
                       String token) {

        super(server, listeners, nick, secure, true);

        this.fileName = fileName;
        this.name = name;
        fileSize = size;
        this.noAcks = noAcks;

        this.token = token;

        this.file = null;
        fullPath = null;
        // In this state prepareSaveTo takes the existing file length as offset directly, without
        // calling requestResume.
        transferState = STATE_RECEIVE_RESUME;
    }

    // send and reverse send
    public DccTransfer(IrcConnection server, Vector listeners, String nick, File file, String fileName,
                       String name, String fullPath, boolean noAcks,
                       boolean secure,
                       boolean reverse,
                       String token) {

        super(server, listeners, nick, secure, false);

        this.file = file;
        this.fileName = fileName;
        this.name = name;

        this.fullPath = fullPath;
        this.noAcks = noAcks;

        this.token = token;

        // Size is fixed here, so later changes to the file on disk do not change how many bytes
        // sendFile sends.
        fileSize = file.length();

        if (reverse) {

            this.passive = false;
            transferState = STATE_SEND_REVERSE;

            // gives up the reverse send if it does not start in time
            timeoutTimer = new Timer(reverseTimeout, this);
            // A javax.swing.Timer fires on the event thread and repeats, so actionPerformed and
            // connectReverse both stop it.
            timeoutTimer.start();

        } else
            transferState = STATE_SEND;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isNoAcks() {
        return noAcks;
    }

    public int getTransferState() {
        return transferState;
    }

    public boolean isSending() {
        // Both send states count as sending, and isReceiving is simply its negation.
        return transferState == STATE_SEND || transferState == STATE_SEND_REVERSE;
    }

    public boolean isReceiving() {
        return !isSending();
    }

    public long getOffset() {
        return offset;
    }

    /**
     * The sender reads acks from the peer's stream and the receiver writes acks to it; a null
     * stream leaves that ack stream unset.
     */
    boolean prepareStreams(InputStream in, OutputStream out) {

        if (isSending()) {
            if (in != null)
                ackInput = new DataInputStream(in);
        } else {
            if (out != null)
                ackOutput = new DataOutputStream(out);
        }

        return true;
    }

    /**
     * A sender reads input only for acks, so with noAcks it needs none, while a receiver always
     * reads the data.
     */
    protected boolean needsInput() {
        if (isSending()) {
            return !noAcks;
        } else {
            return true;
        }
    }

    /**
     * The mirror of needsInput: the sender always writes data, and the receiver writes only acks.
     */
    protected boolean needsOutput() {
        if (isSending()) {
            return true;
        } else {
            return !noAcks;
        }
    }

    public String getTitle() {
        return isSending() ? "DCC send" : "DCC receive";
    }

    /**
     * Runs the whole transfer on the calling thread and returns only after listener.finish, or
     * after an early fail.
     */
    protected void onConnected() {

        if (isSending())
            sendFile();
        else
            receiveFile();
    }


    /**
     * Streams the file in sendBufferSize chunks, polls for acks between chunks without blocking,
     * and after the last chunk blocks until the acked position reaches fileSize.
     */
    private void sendFile() {

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
        } catch (Exception e) {
            fail("couldn't open file " + file);
            return;
        }

        long size = fileSize;
        byte buffer[] = new byte[sendBufferSize];
        long pos = 0;
        long maxPos = 0;
        int len = 0;
        boolean failed = false;
        boolean cancelled = false;
        byte tmp[] = new byte[4];

        // Last decoded ack; maxPos holds the highest accepted ack so far, and every new ack must
        // not go below it.
        int ackedPos = 0;

        // For a resume of 1000 bytes of a 5000-byte file, 1000 bytes are skipped, pos and maxPos
        // start at 1000 and size drops to 4000.
        if (resuming == true) {
            try {
                raf.skipBytes((int) offset);
                pos = offset;
                maxPos = (int) pos;
                size -= pos;
            } catch (Exception e) {
                fail("couldn't seek file " + file);
                return;
            }
        }

        TransferDialog window = null;
        if (listener != null) {

            // Gets a window to handle.
            window = listener.getWindow();
            // pos is passed as the starting count so a resumed transfer shows the bytes already
            // present.
            listener.addTransfer(new TransferRequest(
                    window,
                    // We've to count transferred bytes for resume.
                    pos, this.fileSize,
                    name, true,
                    getTarget(), getLabel(),
                    // Needed for resume.
                    secure, noAcks, file,
                    address, port,
                    token));
        }

        while (!failed && size > 0) {
            // A user abort from the dialog ends as cancelled, while the connection's aborted flag
            // ends as failed; only a non-cancelled, non-failed run flushes and waits for final
            // acks.
            if (window != null && window.isAborting()) {
                cancelled = true;
                break;
            }

            if (aborted) {
                failed = true;
                break;
            }

            // Never asks for more than remains, so the loop stops exactly at fileSize.
            len = (int) Math.min(size, sendBufferSize);
            try {
                len = raf.read(buffer, 0, len);
            } catch (Exception e) {
                fail("failed reading file " + file);
                failed = true;
                break;
            }
            // A read of zero or fewer bytes before size reaches 0 means the file is shorter than
            // fileSize.
            if (len <= 0) {
                fail("failed reading file " + file);
                failed = true;
                break;
            }

            try {
                output.write(buffer, 0, len);
            } catch (Exception e) {
                fail("transfer failed");
                failed = true;
                break;
            }

            size -= len;
            pos += len;

            if (listener != null) {
                listener.setTransferred(pos);
            }

            // Check if done.
            if (size == 0) {break;}

            // Without acks there is nothing to poll; the loop just sends the next chunk.
            if (noAcks) {continue;}

            try {

                // check ACKs
                len = input.available() / 4;
                // available()/4 counts only whole 4-byte acks already buffered, so readFully here
                // does not wait for the peer.
                for (int i = 0; i < len; i++) {
                    ackInput.readFully(tmp);

                    // Acks are big-endian unsigned 32-bit positions, e.g. bytes 00 00 10 00 decode
                    // to 4096.
                    ackedPos = (tmp[0] & 0xFF) << 24;
                    ackedPos |= (tmp[1] & 0xFF) << 16;
                    ackedPos |= (tmp[2] & 0xFF) << 8;
                    ackedPos |= tmp[3] & 0xFF;

                    // An ack lower than an earlier one is treated as a protocol error and fails
                    // the transfer.
                    if (ackedPos < maxPos) {
                        throw new Exception("Wrong position!");
                    }

                    maxPos = ackedPos;
                }
            } catch (Exception e) {
                fail("transfer failed");
                failed = true;
                break;
            }
        }

        // A cancelled transfer skips the flush and final acks and goes straight to closing the
        // file.
        if (!failed && !cancelled) {
            try {
                output.flush();
            } catch (Exception e) {
                fail("transfer failed");
                failed = true;
            }
            if (!failed && !noAcks) {
                // only if we're not cancelled here
                try {
                    // Blocks reading acks until one reaches the full file size, so completion
                    // means the peer confirmed every byte.
                    while (maxPos < fileSize) {
                        ackInput.readFully(tmp);

                        ackedPos = (tmp[0] & 0xFF) << 24;
                        ackedPos |= (tmp[1] & 0xFF) << 16;
                        ackedPos |= (tmp[2] & 0xFF) << 8;
                        ackedPos |= tmp[3] & 0xFF;

                        if (ackedPos < maxPos) {
                            throw new Exception("Wrong position!");
                        }

                        maxPos = ackedPos;
                    }
                } catch (Exception e) {
                    fail("transfer failed");
                    failed = true;
                }
            }
        }
        try {
            // Close errors are ignored, since the transfer result is already decided.
            raf.close();
        } catch (Exception e) {
        }

        if (listener != null) {
            // Status codes passed to finish: 1 finished, 2 stopped by the user, 3 failed.
            int status = 0;
            if (cancelled) {
                status = TransferDialog.STATE_CANCELED;
            } else if (failed) {
                status = TransferDialog.STATE_FAILED;
            } else {
                status = TransferDialog.STATE_COMPLETE;
            }
            // Reports exactly one of the three dialog states.
            listener.finish(status);
        }
    }

    /**
     * Reads from the connection into the file until fileSize bytes arrive. Unless noAcks is set,
     * it acks the running total in receiveBufferSize steps and acks the exact final total at the
     * end.
     */
    private void receiveFile() {

        // prepareSaveTo or saveTo must have set the target before the connection starts.
        if (file == null) {
            fail("Unknown local file");
            return;
        }

        FileOutputStream fos = null;
        RandomAccessFile raf = null;


        //  Total bytes to be received from sender.
        //
        long size = fileSize;

        //  Total bytes received from sender, adjusted for resume
        long pos = 0;
        long maxPos = 0;

        // Actual bytes on the last read.
        int len = 0;

        boolean failed = false;
        boolean cancelled = false;

        try {

            // A resume with offset > 0 opens the file read-write and skips past the existing
            // bytes, so new data is written after them; otherwise a new stream writes from the
            // start.
            if ((resuming == true) && offset > 0)
            {
                raf = new RandomAccessFile(file, "rw");

                // adjust transfer status
                raf.skipBytes((int) offset);
                pos = offset;
                size -= offset;
                maxPos = pos; // used for updating the ACKed position
            } else {
                // FileOutputStream creates the file or truncates an existing one, so a non-resumed
                // transfer always starts from byte 0.
                fos = new FileOutputStream(file);
            }
        } catch (Exception e) {
            fail("couldn't create file " + file);
            return;
        }

        byte buffer[] = new byte[receiveBufferSize];
        byte tmp[] = new byte[4];

        TransferDialog window = null;
        if (listener != null) {

            // Gets a window to handle.
            window = listener.getWindow();
            listener.addTransfer(new TransferRequest(window,
                    // We've to count transferred bytes for resume.
                    pos, this.fileSize,
                    name, false,
                    getTarget(), getLabel(),
                    // Needed for resume.
                    secure, noAcks, file,
                    address, port,
                    token
            ));
        }


        // Runs until size reaches 0 or an abort, cancel or error ends it; a fileSize of 0 reads 0
        // bytes once and leaves.
        while (!failed) {

            if (window != null && window.isAborting()) {
                cancelled = true;
                break;
            }

            if (aborted) {
                failed = true;
                break;
            }

            // Reads no more than remains, so bytes after the file are never consumed.
            len = (int) Math.min(size, receiveBufferSize);
            try {
                len = input.read(buffer, 0, len);
            } catch (Exception e) {
                fail("read error");
                failed = true;

                if (Debug.enabled) {
                    e.printStackTrace();
                }
                break;
            }
            // End of stream before size reaches 0 means the sender closed early.
            if (len < 0) {
                fail("transfer failed");
                failed = true;
                break;
            }

            try {
                // Exactly one of fos and raf is open, depending on the resume branch above.
                if (fos != null) {fos.write(buffer, 0, len);} else {raf.write(buffer, 0, len);}
            } catch (Exception e) {
                fail("failed writing to " + file);
                failed = true;
                break;
            }

            size -= len;
            pos += len;

            // Update transferred bytes stats.
            if (listener != null) {
                listener.setTransferred(pos);
            }

            // ack the bytes written
            if (!noAcks) {
                try {
                    // With maxPos 0 and pos 10000: 5904 ≥ 0 sends 4096, 5904 ≥ 4096 sends 8192,
                    // and 1808 ≥ 8192 stops; the remaining 1808 bytes are acked later.
                    while ((pos - receiveBufferSize) >= maxPos) {
                        maxPos += receiveBufferSize;
                        // Big-endian encoding of the low 32 bits, matching the decoding in
                        // sendFile.
                        tmp[0] = (byte) (maxPos >> 24);
                        tmp[1] = (byte) (maxPos >> 16);
                        tmp[2] = (byte) (maxPos >> 8);
                        tmp[3] = (byte) maxPos;
                        ackOutput.write(tmp);
                    }
                    // Flushes so the sender sees the acks without waiting for more data.
                    ackOutput.flush();
                } catch (Exception e) {
                    fail("write error");
                    failed = true;

                    if (Debug.enabled) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

            if (size == 0) {break;}
        }


        try {
            if (!failed && !cancelled && !noAcks) {
                // Acks the exact final count if it is not a multiple already sent, e.g. 10000
                // after 8192, so the sender's final wait can reach fileSize.
                if (pos > maxPos) {
                    tmp[0] = (byte) (pos >> 24);
                    tmp[1] = (byte) (pos >> 16);
                    tmp[2] = (byte) (pos >> 8);
                    tmp[3] = (byte) pos;
                    ackOutput.write(tmp);
                    maxPos = pos;
                }

                ackOutput.flush();
            }
        } catch (Exception e) {
            fail("flush error");
            failed = true;

            if (Debug.enabled) {
                e.printStackTrace();
            }
        }

        try {
            // Use only the active file object.
            if (fos != null) {
                fos.close();
            } else {
                raf.close();
            }
        } catch (Exception e) {
        }


        // Same three-way status mapping as sendFile.
        if (listener != null) {

            int status = 0;
            if (cancelled) {
                status = TransferDialog.STATE_CANCELED; // stopped
            } else if (failed) {
                // This is a failure
                status = TransferDialog.STATE_FAILED; // failed
            } else {
                // This one is a success
                status = TransferDialog.STATE_COMPLETE; // finished
            }
            listener.finish(status);
        }
    }

    /**
     * Errors are routed to the owning server connection, tagged with this transfer.
     */
    protected void onError(String msg) {
        server.reportError(this, msg);
    }

    public void setListener(TransferView tl) {
        listener = tl;
    }

    public boolean saveTo(File file) {
        return prepareSaveTo(file, null);
    }

    /**
     * Synchronized because it may wait on this monitor for acceptResume. A smaller existing file
     * offers resume (YES), a fresh transfer (NO) or cancel, while an equal or larger file offers
     * only overwrite or cancel. Returns false if the user cancels, the name is missing or the
     * resume times out.
     */
    public synchronized boolean prepareSaveTo(File f, Component comp) {

        if (f == null)
            return false;

        // Allow just a plain name, or a path with a file
        String nm = f.getName();
        if (nm == null)
            return false;

        // info becomes the parent path, with a separator added if missing, plus the name, e.g.
        // parent "dl" and name "a.txt" give "dl" + separator + "a.txt".
        String info = nm;
        String pt = f.getParent();
        if (pt != null) {
            if (!pt.endsWith(File.separator)) {
                pt += File.separator;
            }

            info = pt + info;
        }

        if (f.exists()) {

            long curSize = f.length();
            // A file at least as large as the incoming one cannot be resumed, so only overwrite is
            // offered.
            if (curSize >= fileSize) {

                int ret = JOptionPane.showConfirmDialog(comp,
                        "The file " + f + " already exists.\nOverwrite?", "DCC Transfer",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Any answer other than YES, including closing the dialog, leaves the transfer
                // unchanged.
                if (ret != JOptionPane.YES_OPTION)
                    return false;

            } else {

                int ret = JOptionPane.showConfirmDialog(comp,
                        "Parts of the file " + f + " already exist on your system." +
                                "\nResume, transfer again or cancel?",
                        "DCC Transfer",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // YES resumes; NO falls through and accepts the file, which receiveFile then
                // truncates; cancel or closing returns false.
                if (ret == JOptionPane.YES_OPTION) {

                    // first check the recv resume case
                    if (transferState == STATE_RECEIVE_RESUME) {
                        // The resume was already agreed for this state, so the local length is
                        // used as offset without asking the server.
                        offset = curSize;
                    } else {
                        // If requestResume returns false, no resume state is set and the file is
                        // accepted for a transfer from the start.
                        if (server.requestResume(this, curSize)) {

                            resuming = true;
                            awaitingResponse = true;
                            offset = curSize;

                            // wait here for resume to take place
                            boolean success = true;
                            try {
                                // Waits up to resumeTimeout for acceptResume to clear
                                // awaitingResponse and notify. If the flag is still set
                                // afterwards, the resume is dropped and the state is reset.
                                wait(resumeTimeout);
                            } catch (Exception e) {
                                success = false;
                            }

                            if (success == false || awaitingResponse) {
                                resuming = false;
                                awaitingResponse = false;
                                offset = 0;
                                return false;
                            }
                        }
                    }
                } else if (ret != JOptionPane.NO_OPTION)
                    return false;
            }
        }

        // Set only on success, so a failed or cancelled prompt leaves the previous target in
        // place.
        file = f;
        fullPath = info;

        return true;
    }

    public boolean isAwaitingResponse() {
        return awaitingResponse;
    }

    /**
     * Called from another thread with the peer's reply. wait() in prepareSaveTo releases this
     * monitor, so this synchronized method can enter, store the agreed port and offset, clear the
     * flag and wake the waiter.
     */
    public synchronized boolean acceptResume(int port, long offset) {

        if (awaitingResponse) {
            this.port = port;
            this.offset = offset;
            awaitingResponse = false;
            notify();
            return true;
        } else
            return false;
    }

    /**
     * Rejects an offset past fileSize; an offset equal to fileSize is accepted and leaves nothing
     * to transfer.
     */
    public boolean setResumeOffset(long offset) {

        if (offset > fileSize)
            return false;
        this.offset = offset;
        resuming = true;
        return true;
    }

    // plus reverse send support
    public void actionPerformed(ActionEvent e) {
        // stop also this timer
        timeoutTimer.stop();
        timeoutTimer = null;
        // Runs when the reverse-send timer fires before connectReverse; the transfer is reported
        // and closed instead of waiting forever.
        server.reportError(this, "reverse send timeout");
        server.closeTransfer(this);
    }

    /**
     * Completes a reverse send once the peer supplies its endpoint: it stops the timeout, copies
     * the peer's address, port, offset and flags, and starts the connection. It always returns
     * true.
     */
    public boolean connectReverse(InetAddress ip, int port, long offset,
                                  boolean secure, boolean noAcks) {
        if (timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer = null;
        }
        address = ip;
        this.port = port;
        this.offset = offset;
        // A positive offset turns on resuming, so sendFile skips that many bytes.
        if (offset > 0)
            resuming = true;
        this.secure = secure;
        this.noAcks = noAcks;
        // Called last, after every field the connection and sendFile read has been set.
        start();
        return true;
    }

}
