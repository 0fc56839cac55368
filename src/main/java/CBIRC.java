/*
 * Parses command-line flags and an optional host and port, installs the look and feel, builds the
 * chat window from stored settings, and then decides which connection tab connects. The flags
 * -debug and -ssl may appear anywhere, while other arguments are positional: first a host
 * (optionally "host:port"), then a port; a third one ends the program. With settings loaded, the
 * connect mode decides whether the selected session connects, and in either known mode the
 * sessions that do not connect are saved. Without loaded settings, a given host is connected;
 * otherwise the connect dialog opens.
 */
import app.debug.Debug;
import app.irc.ChatWindow;
import app.irc.ConnectionTab;
import app.irc.IrcConnection;
import app.irc.ServerAddress;
import app.irc.ServerEntry2;
import app.irc.SettingsStore;

import com.incors.plaf.kunststoff.KunststoffLookAndFeel;

import java.util.Vector;

import javax.swing.UIManager;

public class CBIRC {
  
  public static final String TITLE = "CBIRC Preview 1"; 
  
  private static void printUsage() {
    System.out.println();
    System.out.println("CBIRC 1.00 (c) 2002-2003 by Alex Sample");
    System.out.println();
    System.out.println("usage:");
    System.out.println(" java -jar CBIRC.jar [-debug] [-ssl] [host [port]]");
    System.out.println();    
  }
    
  public static void main(String[] args) {
    // Debug starts out enabled, so it is switched off before the arguments are read; only a -debug
    // argument turns it back on.
    Debug.disable();
    
    new KunststoffLookAndFeel();
    try {
      // Puts this class's class loader into the look-and-feel defaults under "ClassLoader". Any
      // failure is swallowed, so startup goes on with the defaults.
      UIManager.getLookAndFeelDefaults().put("ClassLoader", Class.forName("CBIRC").getClassLoader());
    } catch (Exception e) {
    }
   
    // Counts the positional arguments seen so far: 0 expects a host, 1 expects a port, and any
    // later one is rejected.
    int state = 0;
    String host = null;
    int port = ServerEntry2.DEFAULT_PORT;
    boolean ssl = false;
    
    if (args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        String s = args[i];
        if (s.equals("-debug")) {
          Debug.enable();
        } else if (s.equals("-ssl")) {
          ssl = true;
        } else {
          switch (state) {
            case 0: {
              host = s;
              // For "host:6668" the host becomes "host" and the port 6668. A non-numeric part
              // after the colon prints usage and exits with status 1.
              int colon = s.indexOf(':');
              if (colon != -1) {
                host = s.substring(0, colon);
                try {
                  port = new Integer(s.substring(colon+1)).intValue();
                } catch (Exception e) {
                  printUsage();
                  System.out.println("wrong port: " + s.substring(colon+1));
                  System.exit(1);            
                }
              }
            } break;
            case 1: {
              try {
                // A second positional argument overrides a port given with the colon form, so
                // "host:6668 7000" ends with port 7000.
                port = new Integer(s).intValue();
              } catch (Exception e) {
                printUsage();
                System.out.println("wrong port: " + s);
                System.exit(1);            
              }
            } break;
            default: {
              printUsage();
              System.out.println("unknown parameter: " + s);
              System.exit(1);            
            } break;            
          }
          // Only positional arguments advance the state, so flags never shift the host and port
          // positions.
          state = state + 1;
        }
      }
    }
    
    if ((Debug.enabled) && (host != null)) {
      System.out.println("Host: " + host);
      System.out.println("Port: " + port);    
    }
    
    SettingsStore settingsStore = new SettingsStore(true);
    ChatWindow main = new ChatWindow(TITLE, settingsStore);
    
    Vector sessions = settingsStore.getConnections();
    int defaultSession = settingsStore.getSelectedConnection();
    // Requires defaultSession to be a valid index into the stored connections, or elementAt
    // throws. The tab at that index supplies the connection used for any start below.
    final IrcConnection ircConnection = ((ConnectionTab)sessions.elementAt(defaultSession)).getOwner();
    
    main.setExitOnClose();
    if (settingsStore.isSettingsLoaded()) {
      int connectMode = settingsStore.getConnectMode();
      if (connectMode == SettingsStore.MODE_DEFAULT) {
        // the default session connects to the given host or else to the stored default server
        for (int i = 0; i < sessions.size(); i++) {
          if (i == defaultSession) {
            if (host != null) {
              startConnection(ircConnection, new ServerEntry2(host, port, ssl));
            } else {
              startConnection(ircConnection, settingsStore.getDefaultServer());
            }
          } else {
            saveServer((ConnectionTab)sessions.elementAt(i));
          }
        }            
      } else if (connectMode == SettingsStore.MODE_LAST) {
        // the default session connects only to a host given on the command line
        for (int i = 0; i < sessions.size(); i++) {
          // With no host on the command line, the selected session is saved like every other
          // session instead of connecting.
          if ((i == defaultSession) && (host != null)) {
            startConnection(ircConnection, new ServerEntry2(host, port, ssl));
          } else {
            saveServer((ConnectionTab)sessions.elementAt(i));
          }
        }        
      }
      
    } else {
      if (host != null) {
        startConnection(ircConnection, new ServerEntry2(host, port, ssl));        
      } else {
        // Without stored settings or a host, the user picks a server in the dialog.
        main.showConnectDialog();        
      }
    }
  }

  /**
   * Runs connect on a new thread, so the caller returns at once and the connection proceeds
   * concurrently; the overload below does the same for a ServerAddress.
   */
  public static void startConnection(final IrcConnection ircConnection, final ServerEntry2 address) {
    new Thread() {
      public void run() {
        ircConnection.connect(address);
      }
    }.start();      
  }

  public static void startConnection(final IrcConnection ircConnection, final ServerAddress address) {
    new Thread() {
      public void run() {
        ircConnection.connect(address);
      }
    }.start();      
  }

  /**
   * Each call starts its own thread, so the saves of several sessions can run at the same time.
   */
  public static void saveServer(final ConnectionTab serverSession) {
    new Thread() {
      public void run() {
        serverSession.saveServer();
      }
    }.start();      
  }  
}
