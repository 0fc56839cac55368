package app.irc;

import java.util.Date;

//
//	TimedFlag - Define a particular long-named boolean flag value
//				with a set of time values that record some significant
//				events with that flag.
//

public class TimedFlag
{
	private String name;
	private boolean enabled;

	/**
	 * Each time stays null until its mark call and returns to null on reset.
	 */
	private Date startTime = null;
	private Date endTime = null;
	private Date lastTime = null;

	//
	//	Constructor
	//

	public TimedFlag (String name, boolean enabled)
	{
		this.name = name;
		this.enabled = enabled;
	}

	//
	//	Value Methods
	//

	public String getName ()
	{
		return name;
	}

	public boolean isEnabled ()
	{
		return enabled;
	}

	public void toggle ()
	{
		enabled = !enabled;
	}

	//
	//	Time Methods
	//

	public void markStart ()
	{
		// Each mark overwrites the earlier time. No order between start, end and last is enforced.
		startTime = new Date();
	}

	public Date getStart ()
	{
		return startTime;
	}

	public void markEnd ()
	{
		endTime = new Date();
	}

	public Date getEnd ()
	{
		return endTime;
	}

	public void markLast ()
	{
		lastTime = new Date();
	}

	public Date getLast ()
	{
		return lastTime;
	}

	//
	//	reset -- Reset this from all state data.
	//

	public void reset ()
	{
		// Reset also disables the flag, whatever value was given at construction.
		enabled = false;
		startTime = null;
		endTime = null;
		lastTime = null;
	}
}
