/*
 * Runs the CBIRC main class in a child JVM on the test's class path, then checks the text it
 * prints for each usage error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The command line of the main class: a wrong port or a third argument prints usage and exits with 1.
 */
public class CBIRCTest {

	/**
	 * Builds "java -cp <class path> CBIRC" followed by the given arguments and merges stderr into
	 * stdout. It asserts exit code 1 and returns the output.
	 */
	private static String run(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "CBIRC";
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The pipe is read to end of stream before waitFor, so a child that prints a lot cannot
		// block on a full pipe.
		for (int c; (c = in.read()) != -1; )
			out.write(c);
		// The output is the failure message, so a wrong exit code shows what the program printed.
		assertEquals(out.toString(), 1, process.waitFor());
		return out.toString();
	}

	@Test
	public void usageErrorsExitWithOne() throws Exception {
		assertTrue(run("localhost:abc").contains("wrong port: abc"));
		assertTrue(run("localhost", "x7000").contains("wrong port: x7000"));
		String third = run("-debug", "localhost", "7000", "extra");
		assertTrue(third, third.contains("java -jar CBIRC.jar [-debug] [-ssl] [host [port]]"));
		assertTrue(third, third.contains("unknown parameter: extra"));
	}
}
