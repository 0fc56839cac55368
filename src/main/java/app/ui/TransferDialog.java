/*
 * Abstract progress dialog for a Transfer: buildLayout assembles the status, progress, time, byte
 * and close-option rows around rows a subclass adds in addCustomRows, and can start a worker
 * thread on this object's run method. startTransfer records the counters and starts a Swing Timer
 * that calls updateProgress every updateInterval milliseconds, refreshing the title, labels, bar
 * and optional TransferListener. finishTransfer must follow startTransfer, since it stops that
 * timer, records the final state and turns the Cancel button into a close button. cancel and close
 * raise the aborting flag while the state is still STATE_IN_PROGRESS.
 */
package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import app.value.MutableInt;
import app.value.XmlEscaper;

public abstract class TransferDialog extends BaseDialog implements Runnable, ActionListener
{
	private Component parent;
	private String title;
	/**
	 * Optional; every use checks for null, and with none the dialog closes when done and deletes
	 * incomplete files.
	 */
	protected TransferListener listener;

	// Components
	private JLabel statusLabel;
	private JProgressBar progressBar;
	private JLabel timeLabel;
	private JLabel bytesLabel;
	private JCheckBox closeCheckBox;
	private JButton cancelButton;
	private Thread worker;
	private Timer updateTimer;

	// States
	public static final int STATE_IN_PROGRESS	= 0;
	public static final int STATE_COMPLETE		= 1;
	public static final int STATE_CANCELED	= 2;
	public static final int STATE_FAILED		= 3;
	/**
	 * Holds one of the four STATE_ constants; only run and finishTransfer move it away from
	 * STATE_IN_PROGRESS.
	 */
	protected int state = STATE_IN_PROGRESS;

	// Advanced data
	protected boolean aborting	= false;
	/**
	 * Set only by finishTransfer; after run alone the state is complete but this stays false, so
	 * cancel then does nothing.
	 */
	protected boolean finished	= false;
	protected Transfer transfer = null;
	protected long startTime;
	protected long lastUpdate;
	protected long startBytes;
	protected long bytesTransferred;
	/**
	 * updateProgress treats exactly -1 as an unknown length: no percent, no estimate, and -1.0
	 * sent to the listener.
	 */
	protected long totalBytes;
	protected int updateInterval = 500; 

	//
	// Constructor
	//
	public TransferDialog(Dialog parent, String title, TransferListener listener, boolean modal, boolean init)
	{
		super(parent, title, modal);
		this.parent = parent;
		this.title = title;
		this.listener = listener;
		setResizable(false);

		// With init false the caller must call initDialog later, so a subclass can set its own
		// fields first; buildLayout calls the abstract addCustomRows and may start the worker
		// thread.
		if (init)
		{
			initDialog();
		}
	}

	public TransferDialog(Frame parent, String title, TransferListener listener, boolean modal, boolean init)
	{
		super(parent, title, modal);
		this.parent = parent;
		this.title = title;
		this.listener = listener;
		setResizable(false);

		if (init)
		{
			initDialog();
		}
	}

	protected void initDialog()
	{
		buildLayout(true);
	}

	protected void buildLayout(boolean start)
	{
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});

		// Simple grid
		Container cont = getContentPane();
		JPanel panel = new JPanel(new GridBagLayout());
		int row = 0;

		// Add status label/command
		addComponent(panel, new Caption("Status: "), 0, row, 1, 1, 0, 0);
		this.statusLabel = new JLabel(getStatusText());
		addComponent(panel, this.statusLabel, 1, row++, 1, 1, 100, 0);

		// Passes the next free row by reference so addCustomRows can add rows and advance it; if
		// it adds two rows from row 1, the progress bar lands on row 3 and the checkbox on row 6.
		MutableInt y = new MutableInt(row);

		addCustomRows(panel, y);
		row = y.getIntValue();

		// Add the progress bar, time and transfered bytes
		this.progressBar = new JProgressBar();
		this.progressBar.setBorderPainted(true);
		this.progressBar.setStringPainted(true);
		addComponent(panel, this.progressBar, 0, row, 2, 1, 100, 0);
		addComponent(panel, new Caption("Time: "), 0, ++row, 1, 1, 0, 0);
		this.timeLabel = new JLabel("0 s (0 s remaining)");
		addComponent(panel, this.timeLabel, 1, row, 1, 1, 100, 0);
		addComponent(panel, new Caption("Transfered: "), 0, ++row, 1, 1, 0, 0);
		this.bytesLabel = new JLabel("0 Bytes (0 Bytes/s)");
		addComponent(panel, this.bytesLabel, 1, row, 1, 1, 100, 0);

		// Add the close checkbox
		this.closeCheckBox = new JCheckBox("Close window after the transfer");
		this.closeCheckBox.setMnemonic('c');
		// Checked when there is no listener or when the listener's shouldCloseWhenDone returns true.
		this.closeCheckBox.setSelected(this.listener == null || this.listener != null && this.listener.shouldCloseWhenDone(this));
		addComponent(panel, this.closeCheckBox, 0, ++row, 2, 1, 0, 0);
		cont.add("Center", panel);

		// Add buttons
		panel = new JPanel();
		this.cancelButton = new JButton("Cancel");
		this.cancelButton.setMnemonic('c');
		this.cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				cancel();
			}
		});

		panel.add(this.cancelButton);
		cont.add("South", panel);

		// Adjust bounds and show the dialog
		if (start)
		{
			// Create and start the worker
			this.worker = new Thread(this);
			this.worker.start();
		}

		pack();
		center();
		setVisible(true);
	}

	protected abstract void addCustomRows(JPanel panel, MutableInt row);

	//
	// Methods
	//
	public void run()
	{
		// Default worker body: marks the transfer complete without setting finished, then hides
		// the dialog if the checkbox is ticked.
		this.state = STATE_COMPLETE;

		// Should we close?
		if (this.closeCheckBox.isSelected())
		{
			close();
		}
	}

	public int getProgressState()
	{
		return this.state;
	}

	public String getStatusText()
	{
		return stateText(this.state, false);
	}

	/**
	 * Maps a state code to text, e.g. stateText(STATE_FAILED, true) gives "error"; any value
	 * outside the four constants gives the unknown text.
	 */
	public static String stateText(int state, boolean brief)
	{
		switch (state)
		{
		case STATE_IN_PROGRESS:
			return brief ? "transfering" : "Transfering...";
		
		case STATE_COMPLETE:
			return brief ? "complete" : "Transfer completed.";
		
		case STATE_CANCELED:
			return brief ? "canceled" : "Transfer canceled.";
		
		case STATE_FAILED:
			return brief ? "error" : "Transfer failed!";
		
		default:
			return brief ? "unknown" : "Unknown";
		}

	}

	public Transfer getTransfer()
	{
		return this.transfer;
	}

	/**
	 * updateProgress and finishTransfer dereference the transfer, so neither may run after this
	 * drops it.
	 */
	public void releaseTransfer()
	{
		if (this.transfer != null)
		{
			this.transfer.detachManager();
			this.transfer = null;
		}
	}

	protected void startTransfer(Transfer transfer)
	{
		this.transfer = transfer;

		// Do we know length at all?
		if (transfer.getTotalSize() < 0)
		{
			this.totalBytes = -1;
			this.progressBar.setVisible(false);
			pack();
		}

		// Init data
		this.startTime = new Date().getTime();
		// Seeding both counters with the start size makes rates and estimates count only bytes
		// moved since then: with a start size of 400, a reading of 650 counts as 250.
		this.lastUpdate = 0;
		this.bytesTransferred = transfer.getStartSize();
		this.startBytes = transfer.getStartSize();
		this.totalBytes = transfer.getTotalSize();

		// Notify listener
		if (this.listener != null)
		{
			this.listener.onTransferChanged(this, transfer);
		}

		// Start it
		updateProgress();
		this.updateTimer = new Timer(this.updateInterval, this);
		this.updateTimer.start();
	}

	public void actionPerformed(ActionEvent event)
	{
		// Just make sure we did not stop
		if (this.updateTimer == null)
		{
			return;
		}

		// Update progress
		updateProgress();
	}

	protected synchronized void updateProgress()
	{
		// Calculate info strings from a single read of the transferred byte count
		long transfered = this.bytesTransferred;
		long now = new Date().getTime();

		// Time related information
		this.lastUpdate = now;
		long time = now - this.startTime;
		String bytes = XmlEscaper.formatFileSize(transfered);
		String time_str = XmlEscaper.formatDuration(time, XmlEscaper.SHORT_UNITS);
		String title = this.title + " - " + this.transfer.getName();

		// With 250 new bytes after 2000 ms the rate is 125 bytes/s; at zero elapsed time the rate
		// is left out to avoid dividing by zero.
		if (time != 0)
		{
			double bytes_per_sec = (double)(transfered - this.startBytes) / (double)time * 1000.0;

			bytes += " (" + XmlEscaper.formatFileSize((long)bytes_per_sec) + "/s)";
		}

		// Progress information
		if (this.totalBytes != -1)
		{
			// 250 of 1000 bytes gives 25.0, shown as 25% in the bar and title, while the listener
			// gets the unrounded value.
			double percent = (double)transfered / (double)this.totalBytes * 100.0;
			int percent_int = (int)Math.round(percent);

			// Add it to UI
			this.progressBar.setValue(percent_int);
			title += " (" + percent_int + "%)";

			// Estimated time
			if (transfered != this.startBytes)
			{
				// Projects the whole run's duration from the rate so far: 1000 total and 250 new
				// bytes in 2000 ms give 8000 ms; skipped when no new bytes have arrived.
				double complete_time = (double)this.totalBytes / (double)(transfered - this.startBytes) * (double)time;
				time_str += " (" + XmlEscaper.formatDuration((long)complete_time, XmlEscaper.SHORT_UNITS) + " estimated)";
			}

			// Make sure we have a listener
			if (this.listener != null)
			{
				this.listener.onProgress(this, percent, transfered);
			}
		}
		else if (this.listener != null)
		{
			this.listener.onProgress(this, -1.0, transfered);
		}

		// Update UI
		setTitle(title);
		this.bytesLabel.setText(bytes);
		this.timeLabel.setText(time_str);
	}

	protected void finishTransfer(int status)
	{
		// Stop updater
		this.updateTimer.stop();
		this.updateTimer = null;

		// Final progress update
		updateProgress();

		// What happened?
		this.state = status;
		this.finished = true;

		// Let the Transfer know
		this.transfer.updateProgress(this.bytesTransferred, this.state);

		if (this.listener != null)
		{
			this.listener.onStatus(this, status);
		}

		// Update UI
		this.statusLabel.setText(getStatusText());
		this.closeCheckBox.setEnabled(false);
		this.cancelButton.setText("Close window");
		this.cancelButton.setMnemonic('c');

		// Should I close the window?
		if (this.closeCheckBox.isSelected())
		{
			close();
		}
	}

	protected void deleteIncompleteFile(File file)
	{
		// Deletes the file when there is no listener or when shouldDeleteIncomplete returns true.
		if (this.listener == null || this.listener != null && this.listener.shouldDeleteIncomplete(this))
		{
			file.delete();
		}
	}

	/**
	 * True only in STATE_IN_PROGRESS.
	 */
	public boolean isTransferring()
	{
		return this.state == STATE_IN_PROGRESS;
	}

	public boolean isCanceled()
	{
		return this.state == STATE_CANCELED;
	}

	public boolean isAborting()
	{
		return this.aborting;
	}

	public boolean isFinished()
	{
		return this.finished;
	}

	public void cancel()
	{
		// If the transfer is already finished, this means "close the window" button
		if (this.state != STATE_IN_PROGRESS)
		{
			if (this.finished)
			{
				close();
			}

			return;
		}

		// We are trying to abort the transfer
		this.statusLabel.setText("Aborting...");
		this.aborting = true;
	}

	public void close()
	{
		if (this.state == STATE_IN_PROGRESS)
		{
			this.aborting = true;
		}

		setVisible(false);
	}

	protected void showError(String message)
	{
		JOptionPane.showMessageDialog(this, message, getTitle() + " Error", JOptionPane.ERROR_MESSAGE);
	}

	public int askConfirm(String message)
	{
		return JOptionPane.showConfirmDialog(this, message, getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
	}
}
