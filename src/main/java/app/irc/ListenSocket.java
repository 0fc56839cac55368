/*
 * Opens a listening server socket on a port, either plain or SSL, as soon as the object is built,
 * and records any failure instead of throwing it. The SSL path reaches the SSL server socket
 * factory only through reflection, sets the accept timeout, and strips every enabled cipher suite
 * whose name contains "anon". Callers check getSocket for null, then read getError for the cause.
 * They use isSslFailed to tell whether the SSL classes themselves could not be found.
 */
package app.irc;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import app.debug.Debug;

public class ListenSocket {
  private int port;
  private int timeout;
  private boolean useSsl;
  private ServerSocket socket=null;
  private boolean failed=false;
  private Exception error=null;
  private boolean sslFailed=false;

  public static final String SSL_ERROR="SSL error: SSL needs Java >= 1.4!";

  public ListenSocket(int port, int timeout, boolean useSsl) {
    this.port=port;
    this.timeout=timeout;
    this.useSsl=useSsl;
    // The socket is opened in the constructor, so the getters report the outcome right away.
    openSocket();
  }

  private void openSocket() {
    if(Debug.enabled)
      System.out.println("Creating server socket: "+port);
    // Both branches leave socket null and keep the exception on failure, so callers check one
    // state whichever mode was asked for.
    if(useSsl) {
      try {
        socket=createSslSocket();
      } catch(Exception e) {
        if(Debug.enabled) {
          if(useSsl&&sslFailed)
            e.printStackTrace();
        }
        failed=true;
        error=e;
        socket=null;
      }
    } else {
      try {
        socket=new ServerSocket(port);
        // The timeout is in milliseconds and bounds each accept call; 0 lets accept block without
        // limit.
        socket.setSoTimeout(timeout);
      } catch(Exception e) {
        failed=true;
        error=e;
        socket=null;
      }
    }
  }

  /**
   * Only a failure while looking up the factory and its methods sets sslFailed; errors while
   * creating or configuring the socket propagate without it.
   */
  private ServerSocket createSslSocket() throws Exception {
    Object factory=null;
    Method createMethod=null;
    ServerSocket sslSocket=null;
    try {
      Class ssdClass=Class.forName("javax.net.ssl.SSLServerSocketFactory");
      Method getDefaultMethod=ssdClass.getMethod("getDefault", new Class[0]);
      factory=getDefaultMethod.invoke(null, new Object[0]);
      createMethod=ssdClass.getMethod("createServerSocket", new Class[] {int.class});
    } catch(Exception e) {
      sslFailed=true;
      throw e;
    }
    sslSocket=(ServerSocket)createMethod.invoke(factory, new Object[] {new Integer(port)});
    sslSocket.setSoTimeout(timeout);
    Class socketClass=Class.forName("javax.net.ssl.SSLServerSocket");
    Method cphrMethod=socketClass.getMethod("getEnabledCipherSuites", new Class[0]);
    String[] ciphers=(String[])cphrMethod.invoke(sslSocket, new Object[0]);
    Vector cphVector=new Vector();
    // Keeps every suite without "anon" in its name, so enabled suites A, B_anon, C become A, C.
    for(int i=0; i<ciphers.length; i++) {
      if(ciphers[i].indexOf("anon")==-1)
        cphVector.addElement(ciphers[i]);
    }
    String cph[]=new String[cphVector.size()];
    for(int i=0; i<cphVector.size(); i++)
      cph[i]=(String)cphVector.elementAt(i);
    // The String[] class needed for the reflective lookup is loaded once and then reused from
    // stringArrayClass.
    Method setEnabledMethod=socketClass.getMethod("setEnabledCipherSuites", new Class[] {stringArrayClass==null?
                                               (stringArrayClass=loadClass("[Ljava.lang.String;")):stringArrayClass});
    setEnabledMethod.invoke(sslSocket, new Object[] {cph});
    return sslSocket;
  }

  public ServerSocket getSocket() {
    return socket;
  }

  public Exception getError() {
    return error;
  }

  public boolean isUsingSsl() {
    return useSsl;
  }

  public boolean isSslFailed() {
    return sslFailed;
  }

  static Class stringArrayClass;

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need no catch
   * clause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
