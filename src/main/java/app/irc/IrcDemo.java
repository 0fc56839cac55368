/*
 * Demo entry point that opens a chat window on new settings and connects the first connection to a
 * server. That server is taken from the first argument when one is given, otherwise a built-in
 * default is used.
 */
package app.irc;

import javax.swing.UIManager;

public class IrcDemo {
	public static void printUsage() {
		System.out.print("");
		System.out.println("Usage: SetCol <fg> <bg>");
		System.out.println("Requires ansi-compatible console");
		System.out.println();

		String s="";

		System.out.println("length: "+s.length());
		System.out.println(s +"this is a test");
	}

	public static void main(String []args) {
		// fancy-up the java look and feel
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
		}

		String login="TOP354";
		ServerEntry2 host=new ServerEntry2("irc.datacomm.ch");
		if (args.length>=1)
			host=new ServerEntry2(args[0]);
		SettingsStore settings=new SettingsStore(true);
		ChatWindow w=new ChatWindow("IRC Example", settings);
		// This relies on the settings holding at least one ConnectionTab once the window exists.
		IrcConnection manager=((ConnectionTab) settings.getConnections().elementAt(0)).getOwner();
		w.setExitOnClose();
		manager.connect(host);
	}
}
