/*
 * Record of one file transfer: its name, sizes, start and end times, bytes transferred, an
 * optional comment and a TransferDialog state code. It is built either live with its managing
 * dialog or rebuilt from saved markup through an AttributeReader. toXmlAttributes writes the same
 * keys back out as an attribute string. Apart from the constructors, only updateProgress changes
 * the progress and status, and it stamps endTime on each call.
 */
package app.ui;

import java.util.Date;

import app.cache.AttributeReader;
import app.cache.Markup;
import app.value.XmlEscaper;

public abstract class Transfer
{
  private TransferDialog manager;
  private long startSize;
  private long totalSize;
  private String name;
  private String comment;
  private Date   startTime;
  private Date   endTime;
  /**
   * -1 means the byte count is unknown, both for a fresh transfer and for saved data without the
   * key.
   */
  private long   transferred = -1;
  private int    status = TransferDialog.STATE_IN_PROGRESS;
  public static final String NAME_KEY    = "name";
  public static final String STARTSIZE_KEY = "startsize";
  public static final String TOTALSIZE_KEY = "totalsize";
  public static final String STARTTIME_KEY = "starttime";
  public static final String ENDTIME_KEY = "endtime";
  /**
   * Saved data is read and written under this exact spelling, so changing it would stop existing
   * records from loading their byte counts.
   */
  public static final String TRANSFERRED_KEY = "transfered";
  public static final String COMMENT_KEY = "comment";
  public static final String STATUS_KEY = "status";

  public Transfer(TransferDialog manager, long startSize, long totalSize, String name)
  {
    this.manager   = manager;
    this.startSize = startSize;
    this.totalSize = totalSize;
    this.name      = name;
    // Any negative size, not only -1, becomes -1 to mean unknown; 0 and above are kept.
    if (this.totalSize < 0)
      this.totalSize = -1;
    startTime = new Date();
  }

  /**
   * Uses a start size of 0.
   */
  public Transfer(TransferDialog manager, long totalSize, String name)
  {
    this(manager,0,totalSize,name);
  }

  /**
   * Saved records have no manager. Missing sizes default to 0, a missing start time to the current
   * time and a missing end time to null.
   */
  public Transfer(AttributeReader reader, Markup markup, boolean restart)
  {
    manager = null;
    name = reader.read(markup,NAME_KEY);
    if (name == null)
      name = "Unknown";
    startSize = reader.read(markup,STARTSIZE_KEY,0L);
    totalSize = reader.read(markup,TOTALSIZE_KEY,0L);
    //Read start time.
    long t = reader.read(markup,STARTTIME_KEY,0L);
    startTime = (t == 0) ? new Date() : new Date(t);
    // Read end time, if any.
    t = reader.read(markup,ENDTIME_KEY,0L);
    endTime = (t == 0) ? null : new Date(t);
    // Read transferred, if any (default is unknown).
    transferred = reader.read(markup,TRANSFERRED_KEY,-1L);
    // Read comment, if any.
    comment = reader.read(markup,COMMENT_KEY);
    // A missing status defaults to failed.
    status  = reader.read(markup,STATUS_KEY,TransferDialog.STATE_FAILED);
    // On restart, a transfer still in progress counts as failed.
    if (restart && status == TransferDialog.STATE_IN_PROGRESS)
      status = TransferDialog.STATE_FAILED;
  }

  public TransferDialog getManager()
  {
    return manager;
  }

  /**
   * After this, getManager returns null.
   */
  public void detachManager()
  {
    manager = null;
  }

  public long getStartSize()
  {
    return startSize;
  }

  public long getTotalSize()
  {
    return totalSize;
  }

  public String getName()
  {
    return name;
  }

  public Date getStartTime()
  {
    return startTime;
  }

  public Date getEndTime()
  {
    return endTime;
  }

  public long getTransferred()
  {
    return transferred;
  }

  public int getStatus()
  {
    return status;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  /**
   * Sets both values together and takes the current time as the end time, so getEndTime reflects
   * the last progress report, whether or not the transfer has finished.
   */
  public void updateProgress(long transferred, int status)
  {
    this.transferred = transferred;
    this.status      = status;
    endTime          = new Date();
  }

  /**
   * The string has no tag and no trailing space, e.g. name="a.zip" startsize="0" totalsize="-1"
   * ... status="...". The name and comment are escaped and the numbers are written raw. endtime
   * and comment are left out when null, which matches the reader's defaults of 0 and null.
   */
  public String toXmlAttributes()
  {
    String content = NAME_KEY+"=\""+XmlEscaper.escape(name)+"\" "+STARTSIZE_KEY+"=\""+startSize+"\" "+TOTALSIZE_KEY+"=\""+totalSize+"\" "+STARTTIME_KEY+"=\""+startTime.getTime()+"\" ";
    if (endTime != null)
      content += ENDTIME_KEY+"=\""+endTime.getTime()+"\" ";
    content += TRANSFERRED_KEY+"=\""+transferred+"\" ";
    if (comment != null)
      content += COMMENT_KEY+"=\""+XmlEscaper.escape(comment)+"\" ";
    content   += STATUS_KEY+"=\""+status+"\"";
    return content;
  }

}
