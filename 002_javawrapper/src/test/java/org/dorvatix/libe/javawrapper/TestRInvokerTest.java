/*
 * Runs TestRInvoker's main twice. The first run is in-process with System.out captured, and it
 * checks the exact text printed. The second run is in a child JVM with an empty PATH, so R cannot
 * start, and it checks that the output reports the failed start rather than a
 * NullPointerException.
 */
package org.dorvatix.libe.javawrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.Test;

public class TestRInvokerTest {

	@Test
	public void printsWhatMyFileScriptAnswers () {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream ();
		System.setOut (new PrintStream (printed, true));
		try {
			TestRInvoker.main (new String [0]);
		} finally {
			// Restoring stdout in finally keeps a failing main from leaving later output going
			// into the buffer.
			System.setOut (stdout);
		}
		assertEquals ("[1] \"echo\"\n\n", printed.toString ());
	}

	@Test
	public void withoutRTheStartShowsWhyRDidNotStart () throws Exception {
		final ProcessBuilder builder = new ProcessBuilder (Paths.get (System.getProperty ("java.home"), "bin", "java").toString (), "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "-classpath", System.getProperty ("java.class.path"), TestRInvoker.class.getName ());
		builder.environment ().put ("PATH", "");
		// Merging stderr into stdout puts the start failure's message into the text that is read.
		builder.redirectErrorStream (true);
		final Process java = builder.start ();
		// All output is read before waitFor, so the child cannot block on a full pipe while this
		// thread waits for it.
		final String printed = new String (java.getInputStream ().readAllBytes ());
		java.waitFor ();
		assertTrue (printed, printed.contains ("Cannot run program \"R\""));
		assertFalse (printed, printed.contains ("NullPointerException"));
	}
}
