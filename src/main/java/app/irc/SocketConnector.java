/*
 * Opens a plain or SSL TCP socket to a host name or an InetAddress within a time limit, and does
 * all the work inside the constructor. For plain sockets it first calls
 * Socket.connect(SocketAddress, int) through reflection on the caller's thread and returns after
 * that attempt. If any reflective lookup fails, and always for SSL, it starts this thread, whose
 * run opens the socket the blocking way. Meanwhile connect polls every 500 ms until run fails, the
 * thread ends or the timeout passes. Callers read the outcome afterwards from getSocket, getError,
 * isTimedOut and isSslSetupFailed.
 */
package app.irc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

import app.debug.Debug;

public class SocketConnector extends Thread
{
	private String host;
	private InetAddress address;
	private int port;
	private boolean ssl;
	private int timeout;
	private Socket socket = null;
	private boolean timedOut = false;
	private Exception error = null;
	private boolean failed = false;
	private boolean sslSetupFailed = false;
	public static final String sslErrorMessage = "SSL error: SSL needs Java >= 1.4!";
	/**
	 * The class caches start null and are filled by lookupClass the first time each one is needed.
	 */
	static Class stringClass;
	static Class inetAddressClass;
	static Class socketClass;
	static Class stringArrayClass;

	public SocketConnector(String host, int port, boolean ssl, int timeout)
	{
		this.host = host;
		this.address = null;
		this.port = port;
		this.ssl = ssl;
		this.timeout = timeout;
		// The constructor does not return until connect has finished one of its paths.
		connect();
	}

	public SocketConnector(InetAddress address, int port, boolean ssl, int timeout)
	{
		this.host = null;
		this.address = address;
		this.port = port;
		this.ssl = ssl;
		this.timeout = timeout;
		connect();
	}

	public void connect()
	{
		if (Debug.enabled)
			if (host != null)
				System.out.println(new StringBuffer().append("Opening socket: ").append(host).append(" ").append(port).toString());
			else
				System.out.println(new StringBuffer().append("Opening socket: ").append(address).append(" ").append(port).toString());
		if (!(ssl)) // Plain sockets: try a connect with timeout through reflection first
		{
			Class inetSocketAddressClass = null;

			try
			{
				// If this class cannot be loaded, the variable stays null and the thread path
				// below is used.
				inetSocketAddressClass = Class.forName("java.net.InetSocketAddress");
			} catch (Exception e)
			{
			}

			if (inetSocketAddressClass != null)
			{
				Class[] argClasses = new Class[2];
				Constructor addrCons;
				Object inetSocketAddr = null;

				// The first constructor parameter type matches whichever of host and address is
				// set.
				if (host != null)
					argClasses[0] = (stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass);
				else
					argClasses[0] = (inetAddressClass == null ? (inetAddressClass = lookupClass("java.net.InetAddress")) : inetAddressClass);
				argClasses[1] = int.class;
				try
				{
					addrCons = inetSocketAddressClass.getConstructor(argClasses);
					Object[] argVals = new Object[2];
					if (host != null)
						argVals[0] = host;
					else
						argVals[0] = address;
					argVals[1] = new Integer(port);
					inetSocketAddr = addrCons.newInstance(argVals);
				} catch (Exception e)
				{
					if (Debug.enabled)
						e.printStackTrace();
				}

				if (inetSocketAddr != null)
				{
					Socket s = null;

					try
					{
						// Builds an unconnected Socket with the no-argument constructor.
						s = (Socket) (socketClass == null ? (socketClass = lookupClass("java.net.Socket")) : socketClass).getConstructor(null).newInstance(null);
					} catch (Exception e)
					{
						if (Debug.enabled)
							e.printStackTrace();
					}

					if (s != null)
					{
						try
						{
							Method connectMeth;

							argClasses[0] = Class.forName("java.net.SocketAddress");
							argClasses[1] = int.class;
							connectMeth = (socketClass == null ? (socketClass = lookupClass("java.net.Socket")) : socketClass).getMethod("connect", argClasses);
							Object[] parms = new Object[2];
							parms[0] = inetSocketAddr;
							// The timeout is in milliseconds; Socket.connect treats 0 as no limit.
							parms[1] = new Integer(timeout);
							try
							{
								connectMeth.invoke(s, parms);
								// The socket is only recorded when connect returns normally.
								socket = s;
							} catch (Exception e)
							{
								// The connect's own exception comes wrapped by invoke. A
								// SocketTimeoutException marks a timeout; any other failure is
								// kept as the error.
								Throwable cause = (e instanceof InvocationTargetException)
									? ((InvocationTargetException) e).getTargetException() : e;
								if (Class.forName("java.net.SocketTimeoutException").isInstance(cause))
									timedOut = true;
								else
								{
									// When the cause is an Error rather than an Exception, the
									// InvocationTargetException itself is kept.
									error = (cause instanceof Exception) ? (Exception) cause : e;
									failed = true;
								}
							}
							// Once connect has been invoked, the method returns whatever happened,
							// so the thread path is never tried as a retry.
							return;
						} catch (Exception e)
						{
							// A failed lookup of SocketAddress or connect falls through to the
							// thread path.
							if (Debug.enabled)
								e.printStackTrace();
						}
					}
				}
			}
		}
		// run executes on the new thread while this thread polls.
		start();

		int sleepMS = 500;
		int waited = 0;

		// The loop also ends when run finishes successfully, because the thread is then no longer
		// alive. The elapsed time is checked after each sleep. With a timeout of 1200, the checks
		// fall at 500, 1000 and 1500 ms, so a still-running attempt is marked timed out after 1500
		// ms. A timeout of 0 is marked after the first 500 ms.
		while ((!(failed)) && isAlive())
		{
			try
			{
				sleep(sleepMS);
			} catch (Exception e)
			{
			}

			waited += sleepMS;
			if (waited >= timeout)
			{
				timedOut = true;
				return;
			}
		}
	}

	public void run()
	{
		Socket s;

		try
		{
			if (ssl)
			{
				s = openSslSocket();
			} else
			{
				if (host != null)
					s = new Socket(host, port);
				else
					s = new Socket(address, port);
			}
		} catch (Exception e)
		{
			// In debug mode, a stack trace is printed only when the SSL factory setup failed.
			if (Debug.enabled)
				if (ssl && sslSetupFailed)
					e.printStackTrace();
			if (Debug.enabled)
				if (e instanceof InvocationTargetException)
				{
					System.out.println(e);
					((InvocationTargetException) e).getTargetException().printStackTrace();
				}
			// Setting failed lets the polling loop in connect stop before the timeout.
			error = e;
			failed = true;
			return;
		}
		// timedOut is set by the polling thread, so a socket that arrives late is not handed out.
		if (!(timedOut))
		{
			socket = s;
		} else
		// Close the socket since the caller already gave up waiting.
		{
			try
			{
				s.close();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Loads the default SSLSocketFactory and its createSocket(String or InetAddress, int) method
	 * through reflection, then connects. Only failures during that lookup set sslSetupFailed;
	 * exceptions from connecting or configuring the socket reach run without it.
	 */
	private java.net.Socket openSslSocket() throws Exception
	{
		java.net.Socket s = null;
		Class sslSocketFactoryClass = null;
		Method createMeth;
		Object sslSocketFactory;

		try
		{

			Method getDefaultMeth;
			Class[] argClasses;

			sslSocketFactoryClass = Class.forName("javax.net.ssl.SSLSocketFactory");

			getDefaultMeth = sslSocketFactoryClass.getMethod("getDefault", null);

			sslSocketFactory = getDefaultMeth.invoke(null, null);

			argClasses = new Class[2];
			if (host != null)
				argClasses[0] = (stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass);
			else
				argClasses[0] = (inetAddressClass == null ? (inetAddressClass = lookupClass("java.net.InetAddress")) : inetAddressClass);
			argClasses[1] = int.class;
			createMeth = sslSocketFactoryClass.getMethod("createSocket", argClasses);
		} catch (Exception e)
		{
			// The flag is only raised when the caller has not already given up waiting.
			if (!(timedOut))
				sslSetupFailed = true;
			throw e;
		}
		Object[] createArgs = new Object[2];
		if (host != null)
			createArgs[0] = host;
		else
			createArgs[0] = address;
		createArgs[1] = new Integer(port);
		// createSocket connects to the host and port before returning.
		s = (Socket) createMeth.invoke(sslSocketFactory, createArgs);
		// The handshake also checks that the certificate is for the host or address connected to.
		Class sslSocketClass = Class.forName("javax.net.ssl.SSLSocket");
		Class sslParametersClass = Class.forName("javax.net.ssl.SSLParameters");
		Object sslParameters = sslSocketClass.getMethod("getSSLParameters", null).invoke(s, null);
		sslParametersClass.getMethod("setEndpointIdentificationAlgorithm", new Class[] { (stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass) }).invoke(sslParameters, new Object[] { "HTTPS" });
		sslSocketClass.getMethod("setSSLParameters", new Class[] { sslParametersClass }).invoke(s, new Object[] { sslParameters });
		return s;
	}

	public Socket getSocket()
	{
		return socket;
	}

	public Exception getError()
	{
		return error;
	}

	public boolean isTimedOut()
	{
		return timedOut;
	}

	public boolean isSsl()
	{
		return ssl;
	}

	public boolean isSslSetupFailed()
	{
		return sslSetupFailed;
	}

	public static boolean isSslSupported()
	{
		try
		{
			// Class.forName throws instead of returning null, so this is true exactly when
			// SSLSocket can be loaded.
			return Class.forName("javax.net.ssl.SSLSocket") != null;
		} catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Returns the cipher suite followed by the protocol in parentheses. Any failure returns null,
	 * including a socket that is not an SSLSocket, because invoke then throws.
	 */
	public static String describeSession(Socket s)
	{
		try
		{

			Object session = Class.forName("javax.net.ssl.SSLSocket").getMethod("getSession", null).invoke(s, null);
			Class sslSessionClass = Class.forName("javax.net.ssl.SSLSession");
			Method getCipherSuiteMeth = sslSessionClass.getMethod("getCipherSuite", null);
			Method getProtocolMeth = sslSessionClass.getMethod("getProtocol", null);
			return new StringBuffer().append((java.lang.String) getCipherSuiteMeth.invoke(session, null)).append(" (").append((java.lang.String) getProtocolMeth.invoke(session, null)).append(")").toString();
		} catch (Exception e)
		{
			if (Debug.enabled)
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the cached lookups
	 * can be used inside expressions.
	 */
	static Class lookupClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
