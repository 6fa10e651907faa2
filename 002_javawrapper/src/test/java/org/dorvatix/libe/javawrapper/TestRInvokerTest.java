package org.dorvatix.libe.javawrapper;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
			System.setOut (stdout);
		}
		assertEquals ("[1] \"echo\"\n\n", printed.toString ());
	}
}
