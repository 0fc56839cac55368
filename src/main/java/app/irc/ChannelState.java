package app.irc;

import java.util.Vector;

import javax.swing.DefaultListModel;

/** This class contains information about a particular channel, such as its name, nicknames of current members, userlist, topic
 *  etc.
 *  @see IrcConnection
 */
public class ChannelState
{
	/** A reference to the parent IrcConnection */
	private IrcConnection connection;

	/**
	 * Taken once from the connection given to the constructor; every nickname lookup and sort in
	 * this class uses it.
	 */
	private CaseMapping nameComparator;

	/** The name of this channel. */
	private String channelName;

	/** The messages of this channel. */
	private ChatDocument document;

	/** The current topic of this channel. */
	private String topic = null;

	/** Whether or not we're waiting for a topic change event. */
	private boolean topicUnset = true;

	/** This is a list of nicknames in this channel. The nicknames in this list are prefixed by one of the following characters:
	  *  <ul>
	  *  <li>@ - Operator access</li>
	  *  <li>% - Halfop access</li>
	  *  <li>+ - Voice access</li>
	  *  <li> (None) - No access</li>
	  *  </ul>
	  *  @see ChannelState#nickInfos
	  */
	private DefaultListModel nicks = new DefaultListModel();

	/** This is a list of information about users in this channel. The entries in this list match exactly with those in the nicks
	  *  list, except that the user's information (user name and host name) are used instead of his/her nickname.
	  *  @see ChannelState#nicks
	  */
	private DefaultListModel nickInfos = new DefaultListModel();

	/** This is either null to indicate unknown or the author of the current topic. */
	private String topicAuthor = null;

	/** This integer contains flags for parsed channel modes */
	private int modeFlags = 0;

	/** If the MODE_LIMIT flag is set, then this is the maximum number of people allowed in this channel */
	private int userLimit = 0;

	/** The ban masks of this channel, or null if none were added */
	private Vector banList = null;

	/** The exception masks of this channel, or null if none were added */
	private Vector exceptList = null;

	/** The invite masks of this channel, or null if none were added */
	private Vector inviteList = null;

	/** If the MODE_KEY flag is set, then this is the channel key */
	private String channelKey = null;

	/** This flag indicates that this channel has anonymous operators. */
	static public final int MODE_ANONYMOUS = 1;

	/** This flag indicates that this channel uses Ban lists. */
	static public final int MODE_BAN = 2;

	/** This flag indicates that this channel uses Exception lists. */
	static public final int MODE_EXCEPTION = 4;

	/** This flag indicates that this channel uses Half-Operator Access lists. */
	static public final int MODE_HALFOP = 8;

	/** This flag indicates that this channel uses Invite Exemption lists. */
	static public final int MODE_INVITE_EXEMPT = 16;

	/** This flag indicates that this channel only allows users who have been invited by an operator to join. */
	static public final int MODE_INVITE_ONLY = 32;

	/** This flag indicates that this channel requires a key to join. */
	static public final int MODE_KEY = 64;

	/** If this flag is set, then the userLimit variable contains the maximum number of people allowed in this channel */
	static public final int MODE_LIMIT = 128;		

	/** This flag indicates a channel that requires +v to speak */
	static public final int MODE_MODERATED = 256;	

	/** This flag indicates a channel that refuses messages from users not in this channel */
	static public final int MODE_NO_EXTERNAL = 512;	

	/** This flag indicates a channel that is operator only */
	static public final int MODE_OPERATOR = 1024;	

	/** This flag indicates a private channel */
	static public final int MODE_PRIVATE = 2048;	

	/** This flag indicates a secret channel */
	static public final int MODE_SECRET = 4096;		

	/** This flag indicates a channel that allows only operators to change the topic */
	static public final int MODE_TOPIC_LOCK = 8192;				

	/** This flag indicates a channel that gives voice to normal users by default */
	static public final int MODE_VOICE = 16384;

	/** An array of English descriptions of the various modes that may be active in a channel. */
	public static final String MODE_DESCRIPTIONS[] =
	{
		"+a - Anonymous Operators",
		"+i - Invite only",
		"+m - Moderated",
		"+n - No external",
		"+p - Private",
		"+s - Secret",
		"+t - Topic change by Operators",
		};

	/** An array of the various modes that may be used in a channel. These characters correspond one-to-one with the English
	  *  descriptions in {@link #MODE_DESCRIPTIONS} and the integers in {@link #MODE_FLAGS}.
	  */
	public static final char MODE_CHARS[] =
	{
		'a',
		'i',
		'm',
		'n',
		'p',
		's',
		't',
		};

	/** An array of integers representing the various modes that may be active in a channel. These integers correspond one-to-one
	  *  with the English descriptions in {@link #MODE_DESCRIPTIONS} and the characters in {@link #MODE_CHARS}.
	  */
	public static final int MODE_FLAGS[] =
	{
		MODE_ANONYMOUS, // a
		MODE_INVITE_ONLY, // i
		MODE_MODERATED, // m
		MODE_NO_EXTERNAL, // n
		MODE_PRIVATE, // p
		MODE_SECRET, // s
		MODE_TOPIC_LOCK, // t
		};

	/** The mode used to determine permanent operator status in a channel. */
	public static final char OPERATOR_CHAR = 'o';

	/** The mode used to determine permanent halfop status in a channel. */
	public static final char HALFOP_CHAR = 'h';

	/** The mode used to determine permanent voiced status in a channel. */
	public static final char VOICE_CHAR = 'v';

	/** The prefixes added before all Channel names.
	  */
	static public final String CHANNEL_PREFIXES = "#&";

	/** A port number for IRC servers. */
	static public final int DEFAULT_PORT = 80;

	/** The CHANMODES definitions, as described in the IRC Specification. */
	static public final String MODE_TYPES[] =
	{
		"beI", // Type 1
		"k", // Type 2
		"l", // Type 3
		"imnpstaqr", // Type 4
		};

	/** Constructs a new ChannelState for the specified channel.
	  *  @param connection The IRC connection to use.
	  *  @param channelName The name of the channel that this state is supposed to keep track of.
	  */
	public ChannelState(IrcConnection connection, String channelName)
	{
		// The connection must not be null here, because its case mapping is read two lines below.
		this.connection = connection;
		this.channelName = channelName;
		document = new ChatDocument();
		nameComparator = connection.getCaseMapping();
	}

	/** Returns the underlying IRC connection of this state. */
	public IrcConnection getConnection() { return connection; }

	/** Returns the CaseMapping object that compares IRC names
	 *  using the current connection standard.
	 */
	public CaseMapping getNameComparator() {
		return nameComparator;
	}

	/** Returns the name of the channel this state keeps track of. */
	public String getChannelName() { return channelName; }

	/** Returns the document of this channel's messages. */
	public ChatDocument getDocument() { return document; }
	public ChatDocument getMembers() { return document; }

	public int getModeFlags() { return modeFlags; }
	public void setModeFlags(int modeFlags) { this.modeFlags = modeFlags; }
	/**
	 * True only when every bit of mask is set, so a combined mask such as MODE_KEY | MODE_LIMIT
	 * needs both flags. A mask of 0 always yields true.
	 */
	public boolean hasMode(int mask) { return (modeFlags & mask) == mask; }

	public String getModeString()
	{
		// With no flags set this returns null rather than a bare "+".
		if (modeFlags == 0) return null;

		// Letters are appended in a fixed order, not the order the modes were set. For example,
		// flags 32 | 256 give "+im".
		String modeStr = "+";

		// Normal modes
		if ( hasMode(MODE_ANONYMOUS) ) modeStr += "a";
		if ( hasMode(MODE_BAN) ) modeStr += "b";
		if ( hasMode(MODE_EXCEPTION) ) modeStr += "e";
		if ( hasMode(MODE_HALFOP) ) modeStr += "h";
		if ( hasMode(MODE_INVITE_EXEMPT) ) modeStr += "I";
		if ( hasMode(MODE_INVITE_ONLY) ) modeStr += "i";
		if ( hasMode(MODE_KEY) ) modeStr += "k";
		if ( hasMode(MODE_LIMIT) ) modeStr += "l";
		if ( hasMode(MODE_MODERATED) ) modeStr += "m";
		if ( hasMode(MODE_NO_EXTERNAL) ) modeStr += "n";
		if ( hasMode(MODE_OPERATOR) ) modeStr += "o";
		if ( hasMode(MODE_PRIVATE) ) modeStr += "p";
		if ( hasMode(MODE_SECRET) ) modeStr += "s";
		if ( hasMode(MODE_TOPIC_LOCK) ) modeStr += "t";
		if ( hasMode(MODE_VOICE) ) modeStr += "v";

		return modeStr;
	}

	public int getUserLimit() { return userLimit; }
	public void setUserLimit(int userLimit) { this.userLimit = userLimit; }

	public Vector getBanList() { return banList; }

	/**
	 * Masks match case-insensitively, so adding an existing mask again is ignored. The list is
	 * created on the first add, and removing from a list that was never created does nothing.
	 */
	public void setBan(String mask, boolean ban)
	{
		if (mask == null) return;
		if (ban)
		{
			int index = findBan(mask);
			if (index == -1)
			{
				if (banList == null) banList = new Vector();
				banList.addElement(mask);
			}
		}
		else
		{
			int index = findBan(mask);
			// findBan returns -1 while banList is null, so reaching removeElementAt means the list
			// exists.
			if (index != -1) banList.removeElementAt(index);
		}
	}

	public boolean isBanListEmpty() { return banList == null || banList.size() == 0; }
	private int findBan(String mask)
	{
		if (banList == null || mask == null) return -1;
		// Linear scan; the first case-insensitive match wins.
		for (int i = 0; i < banList.size(); i++)
			if (((String) banList.elementAt(i)).equalsIgnoreCase(mask)) return i;
		return -1;
	}

	/**
	 * Same rules as setBan: case-insensitive duplicates are ignored, the list is created lazily,
	 * and removing an absent mask does nothing.
	 */
	public void setException(String mask, boolean exception)
	{
		if (mask == null) return;
		if (exception)
		{
			int index = findException(mask);
			if (index == -1)
			{
				if (exceptList == null) exceptList = new Vector();
				exceptList.addElement(mask);
			}
		}
		else
		{
			int index = findException(mask);
			if (index != -1) exceptList.removeElementAt(index);
		}
	}

	public boolean isExceptListEmpty() { return exceptList == null || exceptList.size() == 0; }
	private int findException(String mask)
	{
		if (exceptList == null || mask == null) return -1;
		for (int i = 0; i < exceptList.size(); i++)
			if (((String) exceptList.elementAt(i)).equalsIgnoreCase(mask)) return i;
		return -1;
	}

	/**
	 * Same rules as setBan, applied to the invite masks.
	 */
	public void setInvite(String mask, boolean invite)
	{
		if (mask == null) return;
		if (invite)
		{
			int index = findInvite(mask);
			if (index == -1)
			{
				if (inviteList == null) inviteList = new Vector();
				inviteList.addElement(mask);
			}
		}
		else
		{
			int index = findInvite(mask);
			if (index != -1) inviteList.removeElementAt(index);
		}
	}

	public boolean isInviteListEmpty() { return inviteList == null || inviteList.size() == 0; }
	private int findInvite(String mask)
	{
		if (inviteList == null || mask == null) return -1;
		for (int i = 0; i < inviteList.size(); i++)
			if (((String) inviteList.elementAt(i)).equalsIgnoreCase(mask)) return i;
		return -1;
	}

	public String getKey() { return channelKey; }
	public void setKey(String channelKey) { this.channelKey = channelKey; }

	/** Resets the internal state of this object in accordance with a reconnection to a (possibly new) IRC account. */
	public void reset(IrcConnection connection)
	{
		// Clears the topic, members and simple modes, and marks the topic as pending again so the
		// next topic event is awaited.
		topic = null;
		topicUnset = true;
		nicks.removeAllElements();
		nickInfos.removeAllElements();
		this.connection = connection;

		modeFlags = 0;
		userLimit = 0;
		banList = null;
		channelKey = null;
	}

	/** Adds the specified message to the channel's document. */
	public void addMessage(MessageRenderer message) { document.addMessage(message); }

	/** Returns true if the passed nickname is an operator. */
	public boolean isOp(String nick) { return nick.charAt(0) == '@'; }

	/** Returns true if the passed nickname is a halfop. */
	public boolean isHalfop(String nick) { return nick.charAt(0) == '%'; }

	/** Returns true if the passed nickname has voiced status (+v). */
	public boolean isVoice(String nick) { return nick.charAt(0) == '+'; }

	/** Returns true if it is not certain whether this channel has a topic. */
	public boolean isTopicPending() { return topicUnset; }

	/** Sets the channel's topic. Setting it to null indicates that the channel has no topic. */
	public void setTopic(String topic)
	{
		this.topic = topic;
		topicUnset = false;
	}

	/** Returns the channel's current topic. */
	public String getTopic(boolean format) { return format ? MessageRenderer.stripFormatting(topic) : topic; }

	/** Removes all of the nicknames in this channel from the state. */
	public void clearNicks()
	{
		nicks.removeAllElements();
		nickInfos.removeAllElements();
	}

	/** Adds a series of nicknames to the list in this channel. */
	public boolean addNicks(String nicks[], String infos[])
	{
		// Each nick is paired with infos at the same index, so a non-null infos must be at least
		// as long as nicks. The result is true if any single add changed the list.
		if (nicks == null) return false;
		boolean retVal = false;
		for (int i = 0; i < nicks.length; i++)
			retVal |= addNick(nicks[i], infos != null ? infos[i] : null);
		return retVal;
	}

	/** Adds the specified user to the list of nicknames in this channel. If the user with the same nickname is already in this
	  *  channel, then the permissions of the current user will be updated to match the new nickname (if they are different).
	  */
	public boolean addNick(String nick, String info)
	{
		if (nick == null) return false;

		// If a user with the same name already exists, update the prefix
		int nickIndex = findNick(nick);
		// The user is already present, so only the prefix and the info are updated; no second
		// entry is added.
		if (nickIndex != -1)
		{

			// The nick with updated mode
			String oldnick = (String) nicks.elementAt(nickIndex);
			// Stored entries always begin with exactly one rank character, and a space marks no
			// access. Other methods depend on this when they strip the first character with
			// substring(1).
			if (!isOp(nick) && !isHalfop(nick) && !isVoice(nick)) nick = " " + nick;

			// Check that the info is entered
			if (((String) nickInfos.elementAt(nickIndex)) == null) nickInfos.setElementAt(info, nickIndex);

			// Change the prefix of the user
			if (!nick.equals(oldnick))
			{
				// The entry keeps its old index even though its rank changed, so the list stays in
				// rank order only when callers remove the entry and re-add it, as setOp does.
				nicks.setElementAt(nick, nickIndex);
				nickInfos.setElementAt(info, nickIndex);
				return true;
			}
			else return false;
		}

		// Check if it's an operator
		if (isOp(nick))
		{
			// Insert into the position after all operators of less precendence
			for (int i = 0; i < nicks.size(); i++)
			{
				// Get the prefix
				String mynick = (String) nicks.elementAt(i);

				// This nick is lower than operator status
				if (!isOp(mynick))
				{
					// Operators are kept first, in comparator order. Inserting before the first
					// non-operator keeps them as one block at the head of the list.
					nicks.insertElementAt(nick, i);
					nickInfos.insertElementAt(info, i);
					return true;
				}

				// Find the alphabetical position
				if (nameComparator.compareStrings(nick, mynick) < 0)
				{
					nicks.insertElementAt(nick, i);
					nickInfos.insertElementAt(info, i);
					return true;
				}
			}

			// All else has failed - add to the end
			nicks.addElement(nick);
			nickInfos.addElement(info);
			return true;
		}

		// Check if it's a half operator
		if (isHalfop(nick))
		{
			// Find the first nickname that is not an operator
			int i;
			// Skips the operator block; halfops start right after it.
			for (i = 0; i < nicks.size(); i++)
				if (!isOp((String) nicks.elementAt(i))) break;

			// Check if only operator nicknames exist
			if (i >= nicks.size())
			{
				// Only operators are present, so the halfop goes at the end.
				nicks.addElement(nick);
				nickInfos.addElement(info);
				return true;
			}

			// Insert into the position after all halfops of less precendence
			for (; i < nicks.size(); i++)
			{
				// Get the prefix
				String mynick = (String) nicks.elementAt(i);

				// This nick is lower than halfop status
				if (!isHalfop(mynick))
				{
					nicks.insertElementAt(nick, i);
					nickInfos.insertElementAt(info, i);
					return true;
				}

				// Find the alphabetical position
				if (nameComparator.compareStrings(nick, mynick) < 0)
				{
					nicks.insertElementAt(nick, i);
					nickInfos.insertElementAt(info, i);
					return true;
				}
			}

			// All else has failed - add to the end
			nicks.addElement(nick);
			nickInfos.addElement(info);
			return true;
		}

		// Check if it's a voice user
		if (isVoice(nick))
		{
			// Find the first position after operators and halfops
			int i;
			// Skips operators and halfops; voiced users start right after them.
			for (i = 0; i < nicks.size(); i++)
			{
				// This nick is neither operator nor halfop
				String mynick = (String) nicks.elementAt(i);
				if (!isOp(mynick) && !isHalfop(mynick)) break;
			}

			// Insert into the position after all existing voices of less precendence
			for (; i < nicks.size(); i++)
			{
				// Get the prefix
				String mynick = (String) nicks.elementAt(i);

				// This nick is lower than +v
				if (!isVoice(mynick))
				{
					nicks.insertElementAt(nick, i);
					nickInfos.insertElementAt(info, i);
					return true;
				}

				// Find the alphabetical position
				if (nameComparator.compareStrings(nick, mynick) < 0)
				{
					nicks.insertElementAt(nick, i);
					nickInfos.insertElementAt(info, i);
					return true;
				}
			}

			// All else has failed - add to the end
			nicks.addElement(nick);
			nickInfos.addElement(info);
			return true;
		}

		// Find the first position after operators and halfops
		int i;
		// Plain users come after operators, halfops and voiced users.
		for (i = 0; i < nicks.size(); i++)
		{
			String mynick = (String) nicks.elementAt(i);
			if (!isOp(mynick) && !isHalfop(mynick)) break;
		}

		// Skip all pre-existing voices
		for (; i < nicks.size() && isVoice((String) nicks.elementAt(i)); i++) ;

		// Insert into the alphabetical position among normal users
		nick = " " + nick;
		// The nick now carries the space prefix, so it compares against other space-prefixed
		// entries on equal terms, and the list stays alphabetical within the block.
		for (; i < nicks.size(); i++)
			if (nameComparator.compareStrings(nick, (String) nicks.elementAt(i)) < 0)
			{
				nicks.insertElementAt(nick, i);
				nickInfos.insertElementAt(info, i);
				return true;
			}

		// All else has failed - add to the end
		nicks.addElement(nick);
		nickInfos.addElement(info);
		return true;
	}

	/** Sets the user/host string associated with a nickname. */
	public void setNickInfo(String nick, String userhost)
	{
		// An unknown nick is silently ignored.
		int index = findNick(nick);
		if (index != -1) nickInfos.setElementAt(userhost, index);
	}

	public boolean removeNick(String nick)
	{
		// nicks and nickInfos are always removed together, so the two lists stay index-aligned.
		int index = findNick(nick);
		if (index != -1)
		{
			nicks.removeElementAt(index);
			nickInfos.removeElementAt(index);
			return true;
		}
		return false;
	}

	public void removeNicks(String nicks[])
	{
		if (nicks == null) return;
		for (int i = 0; i < nicks.length; i++) removeNick(nicks[i]);
	}

	/** Grants or removes operator on the specified user. */
	public boolean setOp(String nick, boolean op)
	{
		// Find the nick
		int index = findNick(nick);
		if (index == -1) return false;

		// Get the prefix
		char prefix = ((String) nicks.elementAt(index)).charAt(0);
		// The entry is removed and re-added through addNick so it moves to its new rank block. The
		// stored user/host string is carried over.
		if (op)
		{
			if (prefix == '@') return false;
			String userhost = (String) nickInfos.elementAt(index);
			nicks.removeElementAt(index);
			nickInfos.removeElementAt(index);
			addNick("@" + nick, userhost);
		}
		else
		{
			// On removal the bare nick is re-added, so the user lands among plain users with a
			// space prefix.
			if (prefix != '@') return false;
			String userhost = (String) nickInfos.elementAt(index);
			nicks.removeElementAt(index);
			nickInfos.removeElementAt(index);
			addNick(nick, userhost);
		}
		return true;
	}

	/** Assigns halfop access on the specified user. */
	public boolean setHalfop(String nick, boolean halfop)
	{
		// Find the nick
		int index = findNick(nick);
		if (index == -1) return false;

		// Get the prefix
		char prefix = ((String) nicks.elementAt(index)).charAt(0);
		// Same re-sort as setOp, using the '%' prefix.
		if (halfop)
		{
			if (prefix == '%') return false;
			String userhost = (String) nickInfos.elementAt(index);
			nicks.removeElementAt(index);
			nickInfos.removeElementAt(index);
			addNick("%" + nick, userhost);
		}
		else
		{
			if (prefix != '%') return false;
			String userhost = (String) nickInfos.elementAt(index);
			nicks.removeElementAt(index);
			nickInfos.removeElementAt(index);
			addNick(nick, userhost);
		}
		return true;
	}

	/** Adds or removes voice access from the specified user. */
	public boolean setVoice(String nick, boolean voice)
	{
		// Find the nick
		int index = findNick(nick);
		if (index == -1) return false;

		// Get the prefix
		char prefix = ((String) nicks.elementAt(index)).charAt(0);
		// Operators and halfops keep their higher prefix, so voice changes on them are ignored and
		// return false.
		if (prefix == '@' || prefix == '%') return false;
		if (voice)
		{
			if (prefix == '+') return false;
			String userhost = (String) nickInfos.elementAt(index);
			nicks.removeElementAt(index);
			nickInfos.removeElementAt(index);
			addNick("+" + nick, userhost);
		}
		else
		{
			if (prefix != '+') return false;
			String userhost = (String) nickInfos.elementAt(index);
			nicks.removeElementAt(index);
			nickInfos.removeElementAt(index);
			addNick(nick, userhost);
		}
		return true;
	}

	public boolean renameNick(String oldnick, String nick, String userhost)
	{
		int index = findNick(oldnick);
		if (index == -1) return false;

		// Update the entry
		if (userhost == null) userhost = (String) nickInfos.elementAt(index);
		nicks.removeElementAt(index);
		nickInfos.removeElementAt(index);
		addNick(nick, userhost);
		return true;
	}

	/** Returns the nick model, including operator flags */
	public DefaultListModel getNickModel() { return nicks; }

	/** Returns the nick info model, which contains the user name and host name for each user in the nicks list. */
	public DefaultListModel getNickInfoModel() { return nickInfos; }

	/** Returns the nicks list without the mode prefixes. */
	public Vector getNickNames()
	{
		Vector ret = new Vector();
		// Drops the first character of every entry, which is always the rank prefix or a space.
		// For example, "@bob" and " ann" give "bob" and "ann".
		for (int i = 0; i < nicks.size(); i++) ret.addElement(((String) nicks.elementAt(i)).substring(1));
		return ret;
	}

	/** Returns the topic author */
	public String getTopicAuthor() { return topicAuthor; }

	/** Sets the topic author */
	public void setTopicAuthor(String topicAuthor) { this.topicAuthor = topicAuthor; }

	/** Returns true if the user list contains the specified user. */
	public boolean hasNick(String nick) { return findNick(nick) != -1; }

	/** Returns the index of the specified nick, ignoring a leading @ or +, or -1 if it is not in the list. */
	private int findNick(String nick)
	{
		// Only a leading '@' or '+' is stripped from the argument. The stored entries are compared
		// without their first character, using the connection's case mapping.
		if (nick == null || nick.length() == 0) return -1;

		// Find the nick
		char mode = nick.charAt(0);
		if (mode == '@' || mode == '+')
		{
			nick = nick.substring(1);
			if (nick.length() == 0) return -1;
		}
		for (int i = 0; i < nicks.size(); i++)
		{
			// Get the prefix
			String mynick = (String) nicks.elementAt(i);
			if (nameComparator.compareStrings(mynick.substring(1), nick) == 0)
				return i;
		}

		// Nobody found
		return -1;
	}

	/** Returns true if our nickname is an operator and the connection is valid. */
	public boolean isSelfOp()
	{
		if (connection == null) return false;
		// Our own nick is looked up with the same case-insensitive rules as any other member.
		int index = findNick(connection.getNick());
		if (index != -1) return isOp((String) nicks.elementAt(index));
		else return false;
	}

	public void clearDocument() { document.clear(); }

	/** Returns the status of the parent connection. */
	public int getConnectionStatus() { return connection.getStatus(); }

	/** Sends the specified message without a source object */
	public boolean sendMessage(String message) { return connection.sendMessage(null, message); }

	/** Sends the specified message with this channel as the source object */
	public boolean sendMessageFromChannel(String message) { return connection.sendMessage(this, message); }

	/** Sends a raw message to the parent connection, if any. */
	public void sendRaw(String line, boolean urgent) { if (connection != null) connection.sendRaw(line, urgent); }

	/** Queues the specified message at the parent connection, if any, with priority 1. */
	public void queueMessage(String message) { if (connection != null) connection.queueMessage(message, 1); }

	/** Unregisters the specified nickname at the parent connection, if any. */
	public void unregisterUser(String nick) { if (connection != null) connection.unregisterUser(nick); }

	/**
	 * Registers this state at the connection under the given name; does nothing when there is no
	 * connection.
	 */
	public void addChannel(String channelName) { if (connection != null) connection.addChannel(channelName, this); }
}
