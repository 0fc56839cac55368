package app.irc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import app.debug.Debug;

//
//	IdentServer - An IRC "ident" protocol server.
//

public class IdentServer
	implements Runnable
{
	/**
	 * The worker thread lives only while requests are outstanding. run exits once the list is
	 * empty, and addRequest then starts a new thread.
	 */
	private int port;
	private long timeout;
	private long idleTimeout;
	private Vector requests = new Vector();
	private int requestCount = 0;

	private Thread thread = null;
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;
	private BufferedReader reader = null;
	private PrintWriter writer = null;

	private boolean cancelled = false;

	// Some state values for the ident server.

	public static final int STATE_NEW = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_NO_REQUESTS = 3;
	public static final int STATE_SOCKET_FAILED = 4;
	public static final int STATE_TIMEOUT_FAILED = 5;
	public static final int STATE_ACCEPT_FAILED = 6;
	public static final int STATE_INPUT_FAILED = 7;
	public static final int STATE_OUTPUT_FAILED = 8;
	public static final int STATE_READ_FAILED = 9;
	public static final int STATE_EOF = 10;
	public static final int STATE_UNUSED = 11;
	public static final int STATE_STOPPING = 12;
	public static final int STATE_STOPPED = 13;

	private int state = STATE_NEW;

	//
	//	Constructor
	//

	public IdentServer (int port, long timeout, long idleTimeout)
	{
		// Store the arguments for later use.

		this.port = port;
		this.timeout = timeout;
		this.idleTimeout = idleTimeout;
	}

	//
	//	addRequest -- Add a request to be processed.
	//

	public synchronized void addRequest (IdentRequest request)
	{
		// Add this request to the list.

		requests.addElement(request);

		// If we aren't running yet, fire up the thread.

		if (thread == null)
		{
			// Listen before returning: a server asks right after the connect.
			try { serverSocket = new ServerSocket(port); }
			catch (Exception e) { /* */ }
			thread = new Thread(this);
			// Daemon, so a blocked accept never keeps the JVM running.
			thread.setDaemon(true);
			thread.start();
		}

	}

	//
	//	removeRequest -- Remove an outstanding request.
	//

	public synchronized void removeRequest (IdentRequest request)
	{
		requests.removeElement(request);
	}

	//
	//	finishAllRequests -- Tell all the current requests that the server
	//						 stopped, and clear the list.
	//

	private void finishAllRequests ()
	{
		for (int i = 0; i < requests.size(); i++)
		{
			IdentRequest request = (IdentRequest) requests.elementAt(i);
			request.reportStopped();
		}

		requests.removeAllElements();
	}

	//
	//	expireRequests -- Process the accumulated list of requests and purge
	//					  any that have expired.
	//

	private void expireRequests ()
	{
		Vector expired = null;

		// Get the current date and time.

		Date now = new Date();

		// Run through and purge any requests that have been idle
		// too long.

		for (int i = 0; i < requests.size(); i++)
		{
			IdentRequest request = (IdentRequest) requests.elementAt(i);
			// Age is in milliseconds. With an idleTimeout of 60000, requests created over a minute
			// ago expire.
			if ((now.getTime() - request.getCreatedTime()) > idleTimeout)
			{
				// Initialize the expired list if we haven't already.

				if (expired == null) expired = new Vector();

				// Add this request to the expired list, and notify
				// the request that it has expired.

				expired.addElement(request);
				// Requests are removed after the loop, so the indexes stay valid during the scan.
				request.reportTimeout();
			}
		}

		// If we have any expired requests, remove them from the list.

		if (expired != null) requests.removeAll(expired);
	}

	//
	//	findRequest -- Given an ident request coming from a particular address,
	//				   find the first request in our set that matches that
	//				   connection attempt.
	//

	private IdentRequest findRequest (InetAddress address)
	{
		// Run through the requests until we find one that matches.

		for (int i = 0; i < requests.size(); i++)
		{
			IdentRequest request = (IdentRequest) requests.elementAt(i);
			if (request.matchesAddress(address))
				return request;
		}

		// No matching request was found.

		return null;
	}

	//
	//	reset -- Stop and run this with a new port number.
	//

	public synchronized void reset (int port)
	{
		// Stop any current server operation.

		stop();

		// Purge all the remaining requests.

		requests.removeAllElements();
		// Clearing thread lets the next addRequest start a fresh thread on the new port.
		thread = null;

		// Set the new port.

		this.port = port;
	}

	//
	//	getState -- Return the current state of the ident server.
	//

	public int getState ()
	{
		return state;
	}

	//
	//	closeStreams -- Close open input and output streams.
	//

	private void closeStreams ()
	{
		if (reader != null)
		{
			try { reader.close(); }
			catch (Exception ioe) { /* */ }
			reader = null;
		}
		if (writer != null)
		{
			try { writer.close(); }
			catch (Exception ioe) { /* */ }
			writer = null;
		}
	}

	//
	//	closeSockets -- Close open sockets, if any.
	//

	private void closeSockets ()
	{
		// Close the server socket if it is open.

		if (serverSocket != null)
		{
			try { serverSocket.close(); }
			catch (Exception ioe) { /* */ }
			serverSocket = null;
		}

		// Close the client socket if it is open.

		if (clientSocket != null)
		{
			try { clientSocket.close(); }
			catch (Exception e) { /* */ }
			clientSocket = null;
		}

		// Close the streams as well.

		closeStreams();
	}

	//
	//	finish -- Force the ident process to finish.
	//

	private void finish (int finalState)
	{
		// Clear the thread variable, since we're bailing out.

		thread = null;

		// Close up any sockets we might have open.

		closeSockets();

		// Set the final state of the ident server.

		state = finalState;

		// Finish any active ident requests.

		finishAllRequests();

		// Output a debugging message.

		if (Debug.enabled)
		{
			// A cancelled run and STATE_NO_REQUESTS are normal ends; only the other states are
			// logged as errors.
			if (cancelled)
				Debug.println("Closed ident server");
			else if (finalState != STATE_NO_REQUESTS)
				Debug.println("Ident finished with error: " + finalState);
		}
	}

	//
	//	stop -- Force the ident server to stop, if it is running.
	//

	public synchronized void stop ()
	{
		// Get the thread that is doing the work, if any.

		Thread current = thread;

		// If we didn't execute a thread, there's nothing to stop.

		if (current == null) return;

		// Force the thread to exit by setting a flag and then closing the
		// sockets.

		cancelled = true;
		// Closing the sockets wakes a blocked accept with an exception, which ends run through
		// finish(STATE_ACCEPT_FAILED).
		thread = null;
		closeSockets();

		// Now that the socket is closed, we can reset our state to stopping,
		// and wait for the thread to exit.

		state = STATE_STOPPING;
		// Joining while holding the lock is possible because run never takes this object's lock.
		try { current.join(); }
		catch (Exception ie) { /* */ }
		cancelled = false;

		// After the thread is cleaned up, we change the state one more
		// time to stopped.

		state = STATE_STOPPED;
	}

	//
	//	run -- Run the thread.
	//

	public void run ()
	{
		// addRequest opened the server socket we listen on.

		if (serverSocket == null)
		{
			finish(STATE_SOCKET_FAILED);
			return;
		}

		// Set up a timeout on the server socket.

		try { serverSocket.setSoTimeout((int) timeout); }
		catch (Exception e)
		{
			// The timeout is cast to int, so values above Integer.MAX_VALUE wrap. A value of 0
			// makes accept wait with no limit, so expiry and cancellation are only rechecked after
			// a connection.
			closeSockets();
			finish(STATE_TIMEOUT_FAILED);
			return;
		}

		// Every time we accept a connection from the client, we will
		// expect a particular message.

		while (true)
		{
			// First clean up any expired requests.

			expireRequests();

			// If we've been cancelled, force a stop.

			if (cancelled)
			{
				finish(STATE_STOPPED);
				return;
			}

			// If there are no outstanding requests, we immediately terminate.

			if (requests.size() == 0)
			{
				finish(STATE_NO_REQUESTS);
				return;
			}

			// Now set up to listen for connection.

			try { clientSocket = serverSocket.accept(); }
			catch (InterruptedIOException iioe)
			{
				// Ignore timeout exceptions.
				continue;
			}
			catch (Exception e)
			{
				finish(STATE_ACCEPT_FAILED);
				return;
			}

			// When we receive a connection, see if we can match it to
			// a request.

			IdentRequest request = findRequest(clientSocket.getInetAddress());

			// Attempt to open the various I/O streams.

			// The read below waits no longer than an accept, so a client that sends nothing
			// cannot hold up the loop.
			try { clientSocket.setSoTimeout((int) timeout); reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); }
			catch (Exception e)
			{
				closeStreams();
				if (request != null) request.reportFailed(STATE_INPUT_FAILED);
				continue;
			}
			try { writer = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream())); }
			catch (Exception e)
			{
				closeStreams();
				if (request != null) request.reportFailed(STATE_OUTPUT_FAILED);
				continue;
			}

			// Read the identification request line.

			String requestLine;
			try { requestLine = reader.readLine(); }
			catch (Exception e)
			{
				// Close up everything we have returned so far.

				closeStreams();
				if (request != null) request.reportFailed(STATE_READ_FAILED);
				continue;
			}

			// If we receive EOF on the request, we couldn't get correct
			// input.

			if (requestLine == null)
			{
				closeStreams();
				if (request != null) request.reportFailed(STATE_EOF);
				continue;
			}

			// Announce the ident request to the request.

			if (request != null)
				request.reportRequest(requestLine);

			if (Debug.enabled)
			{
				if (request == null)
					Debug.println("Couldn't find ident request!");
			}

			// Get the ident from the request, or use the first one.

			String identity = null;
			// An unmatched connection is answered with the first outstanding request's ident, and
			// that request is consumed below.
			if (request != null) identity = request.getIdent();
			else if (requests.size() > 0)
			{
				if (Debug.enabled) Debug.println("Used first request");
				request = (IdentRequest) requests.elementAt(0);
				identity = request.getIdent();
			}
			else
			{
				if (Debug.enabled) Debug.println("Empty request list!");
				identity = "unkown";
			}

			// Return the requested identity.

			String response = requestLine + " : USERID : UNIX : " + identity;
			// The reply echoes the request line, e.g. "6193, 23 : USERID : UNIX : nick", and ends
			// with CRLF.
			writer.print(response + "\r\n");
			writer.flush();

			// Notify the response of the outgoing ident result.

			if (request != null) request.onReply(response);

			// Increment the request count.

			requestCount++;

			// Close the I/O streams again.

			closeStreams();

			// Remove this response from the list.

			if (request != null) requests.removeElement(request);
		}
	}
}
