/*
 * Holds one pending ident lookup: the connection to notify, the peer address, the requested ident
 * and the time it was created. The ident is lowercased during construction, so getIdent always
 * returns the lowercased form. The report methods send fixed status lines to the connection.
 */
package app.irc;

import java.net.InetAddress;
import java.util.Date;

public class IdentRequest
{
	private IrcConnection listener;
	private InetAddress address;
	private String ident;
	private Date created;
	private boolean finished;

	public IdentRequest(IrcConnection listener, InetAddress address, String ident)
	{
		this.created = new Date();
		this.finished = false;
		this.listener = listener;
		this.address = address;
		this.ident = ident;
		// Lowercasing uses the default locale, and a null ident throws NullPointerException here
		// during construction.
		this.normalizeIdent();
	}

	private void normalizeIdent()
	{
		this.ident = this.ident.toLowerCase();
	}

	public IrcConnection getListener()
	{
		return this.listener;
	}

	public InetAddress getAddress()
	{
		return this.address;
	}

	public String getIdent()
	{
		return this.ident;
	}

	public long getCreatedTime()
	{
		// Milliseconds since the epoch, read from the Date captured in the constructor.
		return this.created.getTime();
	}

	public boolean isFinished()
	{
		return this.finished;
	}

	public boolean matchesAddress(InetAddress other)
	{
		return this.address.equals(other);
	}

	public void onReply(String reply)
	{
	}

	public void reportStopped()
	{
		// With no connection set, the status line is silently dropped; the other report methods
		// follow the same rule.
		if (this.listener != null)
			this.listener.printStatus("Stopped ident server!");
	}

	public void reportTimeout()
	{
		if (this.listener != null)
			this.listener.printStatus("Ident timeout!");
	}

	public void reportFailed(int errorCode)
	{
		if (this.listener != null)
			this.listener.printStatus("Ident failed!");
	}

	public void reportRequest(String info)
	{
		if (this.listener != null)
			this.listener.printStatus(new StringBuffer().append("Got ident request: ").append(info).toString());
	}
}
