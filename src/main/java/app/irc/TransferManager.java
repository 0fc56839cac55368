/*
 * Shows a window that lists the settings store's transfers in a table, one row per transfer. Row
 * indexes are used directly as indexes into the shared transfers vector. Rows are filled by
 * fillRow when the table is built or a transfer is added; updateTransfer and updateState later
 * rewrite cells of the row found by indexOf, all under one lock. The class also renders the
 * progress column, which holds either a JProgressBar or state text colored by status. It listens
 * to selection too, showing the single selected transfer's file in the status bar. Only the
 * comment column is editable, and edits are copied back to the transfer.
 */
package app.irc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import app.debug.Debug;
import app.ui.AppFrame;
import app.ui.ResultListener;
import app.ui.StatusPanel;
import app.ui.Transfer;
import app.ui.TransferDialog;
import app.ui.UrlTransfer;
import app.value.XmlEscaper;

public class TransferManager extends AppFrame implements TableCellRenderer, ListSelectionListener {
  private SettingsStore settings;
  /**
   * Obtained from the settings store; rendering, selection and comment edits read element i for
   * table row i, so rows and vector must stay in the same order.
   */
  private Vector transfers;
  private JTable table;
  private TransferTableModel tableModel;
  private JMenu editMenu;
  private boolean menuOpen=false;
  private StatusPanel statusBar;
  /**
   * Serializes the model writes made by addTransfer, updateProgress and updateState.
   */
  private Object lock=new Object();

  private final int DEFAULT_WIDTH=600;
  private final int DEFAULT_HEIGHT=400;

  public static final String WINDOW_ID="transfermanager";

  /**
   * The order must match the COL_ constants, which index both this header array and every row
   * array.
   */
  public static final Object[] COLUMN_NAMES={ "Name", "Type", "Date", "Source", "Target", "Progress", "Transfered", "Speed", "Comment" };

  public static final int COL_NAME=0;
  public static final int COL_TYPE=1;
  public static final int COL_DATE=2;
  public static final int COL_SOURCE=3;
  public static final int COL_TARGET=4;
  public static final int COL_PROGRESS=5;
  public static final int COL_TRANSFERRED=6;
  public static final int COL_SPEED=7;
  public static final int COL_COMMENT=8;

  public TransferManager(SettingsStore settings, ResultListener resultListener) {
    super("Transfer Manager", resultListener);

    this.settings=settings;
    this.transfers=settings.getTransfers();

    buildUi();

    // When showWindow returns false, the frame falls back to the 600 by 400 default size.
    if(!settings.showWindow(this, WINDOW_ID, SettingsStore.WINDOW_TRANSFERS))
      setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    setVisible(true);
  }

  private void buildUi() {
    // Closing through the window frame takes the same path as the menu item, so the settings store
    // is told about the window either way.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        closeWindow();
      }
    });
    setIconImage(XmlEscaper.loadImage("cbirc.gif", this));

    JMenuBar menuBar=new JMenuBar();
    JMenu menu=new JMenu("Manager");
    menu.setMnemonic('m');
    JMenuItem item=new JMenuItem("Close", 99);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeFromMenu();
      }
    });
    menu.add(item);
    menuBar.add(menu);

    editMenu=new JMenu("Edit");
    editMenu.setMnemonic('e');
    // The edit menu is rebuilt each time it opens and emptied when it closes or is cancelled.
    editMenu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        menuOpen=true;
        rebuildEditMenu(true);
      }
      public void menuDeselected(MenuEvent e) {
        rebuildEditMenu(false);
        menuOpen=false;
      }
      public void menuCanceled(MenuEvent e) {
        rebuildEditMenu(false);
        menuOpen=false;
      }
    });
    menuBar.add(editMenu);
    setJMenuBar(menuBar);

    // Platforms differ on which mouse event is the popup trigger, so all three are passed on and
    // showPopup checks isPopupTrigger.
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        showPopup(e);
      }
      public void mousePressed(MouseEvent e) {
        showPopup(e);
      }
      public void mouseReleased(MouseEvent e) {
        showPopup(e);
      }
    });

    Container panel=getContentPane();

    // Initial rows are built from the current transfers in vector order; with none, the model
    // starts empty with just the column headers.
    if(transfers!=null&&transfers.size()>0) {
      Object[][] data=new Object[transfers.size()][COLUMN_NAMES.length];
      for(int i=0; i<transfers.size(); i++) {
        Transfer transfer=(Transfer)transfers.elementAt(i);
        fillRow(data[i], transfer);
      }
      tableModel=new TransferTableModel(this, data, COLUMN_NAMES);
    } else
      tableModel=new TransferTableModel(this, COLUMN_NAMES, 0);

    table=new JTable(tableModel);
    // Only the progress column uses this class as its renderer, since that column can hold a live
    // progress bar component.
    table.getColumnModel().getColumn(COL_PROGRESS).setCellRenderer(this);
    table.getSelectionModel().addListSelectionListener(this);
    // Tooltips are turned off for the table and its header.
    ToolTipManager.sharedInstance().unregisterComponent(table);
    ToolTipManager.sharedInstance().unregisterComponent(table.getTableHeader());
    JScrollPane scrollPane=new JScrollPane(table);
    panel.add("Center", scrollPane);

    statusBar=new StatusPanel();
    statusBar.setIdleText(" ");
    panel.add("South", statusBar);
  }

  private void closeFromMenu() {
    closeWindow();
  }

  public void closeWindow() {
    settings.replaceWindow(this, WINDOW_ID, SettingsStore.WINDOW_TRANSFERS);

    super.closeWindow();
  }

  /**
   * A size of -1 means unknown: progress then shows state text instead of a bar, and the
   * transferred text omits the total. Speed is filled only once an end time exists and the
   * duration is nonzero.
   */
  private void fillRow(Object[] data, Transfer transfer) {
    int state=transfer.getStatus();
    long transferred=transfer.getTransferred();
    long startSize=transfer.getStartSize();
    long totalSize=transfer.getTotalSize();
    Date startTime=transfer.getStartTime();
    Date endTime=transfer.getEndTime();

    if(transferred==-1)
      transferred=0;

    data[COL_NAME]=transfer.getName();
    // A bar is used only for a transfer in progress with a known total; it starts at its default
    // value until updateProgress sets it.
    if(state==TransferDialog.STATE_IN_PROGRESS) {
      if(totalSize==-1) {
        data[COL_PROGRESS]=TransferDialog.stateText(state, true);
      } else {
        JProgressBar bar=new JProgressBar();
        bar.setBorderPainted(false);
        bar.setBorder(null);
        bar.setStringPainted(true);
        data[COL_PROGRESS]=bar;
      }
    } else
      data[COL_PROGRESS]=TransferDialog.stateText(state, true);
    // The start date is stored as its default string form, so a null start time shows as the text
    // null.
    data[COL_DATE]=""+startTime;

    String transText=XmlEscaper.formatSize(transferred);
    if(totalSize!=-1)
      transText+=("/"+XmlEscaper.formatSize(totalSize));
    data[COL_TRANSFERRED]=transText;

    if(endTime!=null) {
      long time=endTime.getTime()-startTime.getTime();
      if(time!=0) {
        // Bytes moved beyond the start size per millisecond, times 1000: a resume from 1000 to
        // 51000 bytes over 2000 ms gives 50000 / 2000 * 1000 = 25000 bytes per second.
        long speed=(long)(((double)(transferred-startSize))/time*1000d);
        data[COL_SPEED]=XmlEscaper.formatSize(speed)+"/s";
      } else
        data[COL_SPEED]=null;
    } else
      data[COL_SPEED]=null;

    data[COL_COMMENT]=transfer.getComment();

    if(transfer instanceof UrlTransfer) {
      UrlTransfer ut=(UrlTransfer)transfer;
      data[COL_TYPE]="download";
      data[COL_SOURCE]=ut.getUrl();
      data[COL_TARGET]=ut.getFile();
    } else if(transfer instanceof TransferRequest) {
      TransferRequest request=(TransferRequest)transfer;
      boolean sending=request.isSending();
      // The peer reads nick@host:port, with an empty host when the address is null, e.g.
      // bob@:5000.
      String peer=request.getNick()+"@"+
                  (request.getAddress()==null?"":request.getAddress().getHostName())+":"+
                  request.getPort();
      data[COL_TYPE]=(sending?"DCC Send":"DCC Receive");
      // A send puts the local file as source and the peer as target; a receive swaps them.
      if(sending) {
        data[COL_SOURCE]=request.getFile();
        data[COL_TARGET]=peer;
      } else {
        data[COL_SOURCE]=peer;
        data[COL_TARGET]=request.getFile();
      }
    } else {
      data[COL_TYPE]="unknown";
      data[COL_SOURCE]=null;
      data[COL_TARGET]=null;
    }
  }

  /**
   * Appends a row to the model only; later updates and rendering find it through the transfer's
   * index in transfers, so it must sit at the same position there.
   */
  public void addTransfer(Transfer transfer) {
    synchronized(lock) {
      Object[] data=new Object[COLUMN_NAMES.length];
      fillRow(data, transfer);
      tableModel.addRow(data);
    }
  }

  /**
   * Transfers not in the vector are ignored. The bar is touched only while the cell still holds
   * one, so a row that updateState switched to text stays text. Speed here uses the time from the
   * start up to now.
   */
  private void updateProgress(Transfer transfer, double percent, long transferred) {
    synchronized(lock) {
      int index=transfers.indexOf(transfer);
      if(index!=-1) {
        long time=transfer.getStartTime().getTime();
        long diff=(new Date().getTime()-time);
        long totalSize=transfer.getTotalSize();
        if(totalSize!=-1&&tableModel.getValueAt(index, COL_PROGRESS) instanceof JProgressBar) {
          JProgressBar bar=(JProgressBar)tableModel.getValueAt(index, COL_PROGRESS);
          // The percentage is rounded to the bar's integer value, so 42.6 shows as 43.
          bar.setValue((int)Math.round(percent));
          // Setting the same bar back fires a model change so the table repaints that cell.
          tableModel.setValueAt(bar, index, COL_PROGRESS);
        }

        String transText=XmlEscaper.formatSize(transferred);
        if(totalSize!=-1)
          transText+=("/"+XmlEscaper.formatSize(totalSize));
        tableModel.setValueAt(transText, index, COL_TRANSFERRED);

        // Skipped when no millisecond has passed yet, which avoids dividing by zero.
        if(diff!=0) {
          double sp=((double)(transferred-transfer.getStartSize()))/diff*1000d;
          long speed=(long)sp;
          tableModel.setValueAt(XmlEscaper.formatSize(speed)+"/s", index, COL_SPEED);
        }
      }
    }
  }

  public void updateTransfer(Transfer transfer, double percent, long bytesTransfered) {
    updateProgress(transfer, percent, bytesTransfered);
  }

  /**
   * Replaces the progress cell with state text, dropping any bar; unknown transfers are ignored.
   */
  public void updateState(Transfer transfer) {
    synchronized(lock) {
      int index=transfers.indexOf(transfer);
      if(index==-1)
        return;
      int status=transfer.getStatus();
      tableModel.setValueAt(TransferDialog.stateText(status, true), index, COL_PROGRESS);
    }
  }

  /**
   * Components stored in cells, such as bars, are returned as they are. Text becomes a new label
   * colored by the status of the transfer at the same row: blue in progress, black complete,
   * yellow canceled, red failed, black otherwise.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if(value instanceof Component)
      return (Component)value;

    Transfer transfer=(Transfer)transfers.elementAt(row);
    JLabel label=new JLabel((String)value);
    switch(transfer.getStatus()) {
      case TransferDialog.STATE_IN_PROGRESS:
        label.setForeground(Color.blue);
        break;
      case TransferDialog.STATE_COMPLETE:
        label.setForeground(Color.black);
        break;
      case TransferDialog.STATE_CANCELED:
        label.setForeground(Color.yellow);
        break;
      case TransferDialog.STATE_FAILED:
        label.setForeground(Color.red);
        break;
      default:
        label.setForeground(Color.black);
        break;
    }

    label.setFont(getFont());
    if(isSelected)
      label.setBackground(UIManager.getColor("Table.selectionBackground"));
    else
      label.setBackground(UIManager.getColor("Table.background"));

    // A JLabel paints its background only when opaque, so the selection color would not show
    // without this.
    label.setOpaque(true);

    return label;
  }

  /**
   * Listens to its own changes so that edits to the comment column are written back to the
   * transfer at that row.
   */
  static class TransferTableModel extends DefaultTableModel implements TableModelListener {
    private final TransferManager transferManager;

    public TransferTableModel(TransferManager transferManager, Object[][] data, Object[] titles) {
      super(data, titles);
      this.transferManager=transferManager;
      addTableModelListener(this);
    }

    public TransferTableModel(TransferManager transferManager, Object[] titles, int size) {
      super(titles, size);
      this.transferManager=transferManager;
      addTableModelListener(this);
    }

    public boolean isCellEditable(int row, int column) {
      return column==COL_COMMENT;
    }

    /**
     * The progress column declares JProgressBar and all others String; if a class lookup fails,
     * the default model answer is used instead.
     */
    public Class getColumnClass(int index) {
      try {
        return (index==COL_PROGRESS?Class.forName("javax.swing.JProgressBar"):Class.forName("java.lang.String"));
      } catch(Exception e) {
        if(Debug.enabled)
          e.printStackTrace();
        return super.getColumnClass(index);
      }
    }

    public void tableChanged(TableModelEvent e) {
      int row=e.getFirstRow();
      int col=e.getColumn();
      // Row inserts and whole-row changes report column -1 (all columns), so only single-cell
      // updates of the comment column reach the transfer.
      if(col==COL_COMMENT) {
        Transfer transfer=(Transfer)transferManager.transfers.elementAt(row);
        transfer.setComment((String)getValueAt(row, col));
      }
    }
  }

  /**
   * The status bar shows the file of the one selected transfer; no selection, several rows, or a
   * transfer of another type leave it blank.
   */
  public void valueChanged(ListSelectionEvent e) {
    int[] rows=table.getSelectedRows();
    if(rows==null||rows.length!=1) {
      statusBar.setIdleText(" ");
      return;
    }

    Transfer transfer=(Transfer)transfers.elementAt(rows[0]);
    String status=" ";

    if(transfer instanceof UrlTransfer) {
      UrlTransfer ut=(UrlTransfer)transfer;
      status=""+ut.getFile();
    } else if(transfer instanceof TransferRequest) {
      TransferRequest request=(TransferRequest)transfer;
      status=""+request.getFile();
    }

    statusBar.setIdleText(status);
  }

  private void addMenuItems(JMenu editMenu, JPopupMenu popupMenu) {
    // empty
  }

  private void addEditItems(JMenu editMenu) {
    addMenuItems(editMenu, null);
  }

  private void addPopupItems(JPopupMenu popup) {
    addMenuItems(null, popup);
  }

  /**
   * Emptying on every close and refilling on open means the entries always reflect the state when
   * the menu was opened.
   */
  private void rebuildEditMenu(boolean fillMenu) {
    synchronized(editMenu) {
      editMenu.removeAll();
      if(!fillMenu)
        return;

      addEditItems(editMenu);
    }
  }

  /**
   * On a popup trigger over a row, that row is selected unless it already is, which keeps a
   * multi-row selection that includes it. The menu is shown only if it received items; clicks
   * outside any row do nothing.
   */
  final void showPopup(MouseEvent e) {
    if(e.isPopupTrigger()) {
      int row=table.rowAtPoint(e.getPoint());
      if(row==-1)
        return;

      if(!table.isRowSelected(row)) {
        table.clearSelection();
        table.addRowSelectionInterval(row, row);
      }

      JPopupMenu menu=new JPopupMenu();
      addPopupItems(menu);
      if(menu.getComponentCount()==0)
        return;

      menu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
}
