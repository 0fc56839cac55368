package app.irc;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Assume;

/**
 * A real ngircd on a free local port, for the tests that talk to an IRC server.
 */
class Ngircd {
	private static final String NGIRCD = "/usr/sbin/ngircd";
	private Process process;
	final int port;

	/** Skips the calling test class when ngircd is not installed. */
	Ngircd() throws Exception {
		this("Ident = no\nDNS = no\n");
	}

	/** options: the Ident and DNS lines of the [Options] section (ngircd asks ident only with DNS on). */
	Ngircd(String options) throws Exception {
		Assume.assumeTrue(new File(NGIRCD).canExecute());
		// Port 0 lets the system choose a free port, and the socket is closed again so ngircd can
		// bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		File conf = File.createTempFile("ngircd", ".conf");
		conf.deleteOnExit();
		FileWriter out = new FileWriter(conf);
		out.write("[Global]\nName = irc.test.local\nInfo = test\nListen = 127.0.0.1\nPorts = " + port
			+ "\nMotdPhrase = \"Test MOTD phrase\"\n[Options]\n" + options + "PAM = no\n");
		out.close();
		process = new ProcessBuilder(NGIRCD, "-n", "-f", conf.getPath()).redirectErrorStream(true)
			.redirectOutput(new File(conf.getPath() + ".log")).start();
		// Polls every 100 ms until ngircd accepts a connection, and rethrows the last connect
		// failure after about ten seconds.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			}
			catch (Exception e) {
				if (i > 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	void stop() {
		process.destroy();
	}
}
