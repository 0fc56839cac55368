/*
 * Base for a command option that parses its argument text into values and reports whether that
 * text is acceptable; subclasses supply run. setParseMode or setRange must be called first; until
 * then parse accepts only a blank argument. Flags are bit values that may be combined, and a flag
 * counts as set only when all of its bits are set.
 */
package app.irc;

import java.util.Vector;

public abstract class CommandOption {
	private String name;
	private int flags;
	private boolean enabled=true;

	private boolean configured=false;
	private int parseMode;
	private boolean trimValue;
	private int minCount;
	private int maxCount;
	private boolean strict;

	public final static int MODE_SINGLE=1;
	public final static int MODE_MULTI=2;

	public final static int FLAG_REQUIRED=1;
	public final static int FLAG_MULTIPLE=2;
	public final static int FLAG_OPTIONAL=4;

	public CommandOption(String name, int flags) {
		this.name=name;
		this.flags=flags;
	}

	public CommandOption(String name) {
		this(name, 0);
	}

	public void setParseMode(int parseMode, boolean trimValues) {
		configured=true;
		this.parseMode=parseMode;
		this.trimValue=trimValues;
	}

	/**
	 * A range option always splits into several values without trimming; quoted is passed on as
	 * the strict flag of splitValues.
	 */
	public void setRange(int min, int max, boolean quoted) {
		setParseMode(MODE_MULTI, false);
		minCount=min;
		maxCount=max;
		strict=quoted;
	}

	public boolean parse(String arg, Vector values, Vector offsets) {
		if (!configured)
			return arg==null || arg.trim().length()==0;

		values.removeAllElements();

		switch (parseMode) {
			case MODE_SINGLE:
				if (trimValue && arg!=null)
					arg=arg.trim();
				// An empty argument becomes a null value, so in this mode values always ends up
				// with exactly one element.
				if (arg!=null && arg.length()==0)
					arg=null;
				values.addElement(arg);
				return true;

			case MODE_MULTI:
				IrcConnection.splitValues(arg, values, offsets, strict);
				// A bound of -1 is not checked; with min 1 and max 2, three values fail.
				if ((minCount!=-1 && values.size()<minCount) || (maxCount!=-1 && values.size()>maxCount))
					return false;
				return true;
		}

		// An unknown parse mode is rejected.
		return false;
	}

	abstract boolean run(ParsedMessage msg);

	public String getName() {
		return name;
	}

	private boolean hasFlag(int flag) {
		return (flags & flag)==flag;
	}

	public boolean isRequired() {
		return hasFlag(FLAG_REQUIRED);
	}

	public boolean isMultiple() {
		return hasFlag(FLAG_MULTIPLE);
	}

	public boolean isOptional() {
		return hasFlag(FLAG_OPTIONAL);
	}

	public Vector getCompletions() {
		return null;
	}

	public String getUsage() {
		return ""+formatDefault(name)+"";
	}

	public String formatDefault(String text) {
		return ""+text+"";
	}

	public String formatValue(String text) {
		return ""+text+"";
	}

	public String formatOption(String text) {
		return ""+text+"";
	}

	public String formatArg(String text) {
		return formatValue(text);
	}

	public String formatNone(String text) {
		return text;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled=enabled;
	}
}
