/*
 * Runs R as a child process and evaluates expressions by writing them to its standard input and
 * reading its output back. One process is started on the first initLocalInstance call and kept in
 * a static field, so all wrappers in the JVM share it. After each expression, R prints an end mark
 * on both stdout and stderr, which tells the readers where one result stops.
 */
package org.dorvatix.libe.javawrapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

public class RWrapperRuntimeImpl implements RWrapper {

	/**
	 * Set only by initLocalInstance, on its first call, and returned unchanged after that.
	 */
	private static RWrapperConf	instance		= null;

	private static final String	COMMAND_LINE	= "R --vanilla --no-save --slave";

	private static final String	END_MARK		= "<<end of eval>>";

	private static final String	END_COMMAND		= "cat ('" + END_MARK + "\\n'); cat ('" + END_MARK + "\\n', file = stderr ())\n";

	@Override
	public RWrapperConf initLocalInstance () {
		final Properties rsc = System.getProperties ();
		Process process = null;
		if (RWrapperRuntimeImpl.instance == null) {
			try {
				process = Runtime.getRuntime ().exec (RWrapperRuntimeImpl.COMMAND_LINE);
			} catch (final IOException e) {
				throw new UncheckedIOException (e);
			}
			RWrapperRuntimeImpl.instance = new RWrapperRuntimeConfImpl (rsc, process);
		}
		return RWrapperRuntimeImpl.instance;
	}

	@Override
	public Object eval (RWrapperConf rwc, String expression) {

		return this.runProcess (rwc, expression);
	}

	// Read until R prints the end mark that runProcess puts after each expression, or until R ends.
	private void read (final Process process, final StringBuffer out) throws IOException {
		final StringBuffer err = new StringBuffer ();
		this.readToEnd (new InputStreamReader (process.getInputStream ()), out);
		this.readToEnd (new InputStreamReader (process.getErrorStream ()), err);
		// stderr is read after stdout, and any text on it other than the stripped mark is raised
		// as an exception.
		if (err.length () > 0) {
			throw new IllegalStateException (err.toString ());
		}
	}

	private void readToEnd (final Reader stream, final StringBuffer out) throws IOException {
		final String end = RWrapperRuntimeImpl.END_MARK + "\n";
		int c;
		// Only the buffer's tail is searched, since the mark can only complete at the end. If the
		// stream ends first, the buffer is returned without stripping.
		while (out.indexOf (end, Math.max (0, out.length () - end.length ())) == -1) {
			if ((c = stream.read ()) == -1)
				return;
			out.append ((char) c);
		}
		out.setLength (out.length () - end.length ());
	}

	private String runProcess (final RWrapperConf rwc, final String expr) {
		try {
			final StringBuffer out = new StringBuffer ("");
			final Process process = (Process) rwc.getS ();
			// The leading and trailing newlines keep the expression apart from earlier input and
			// from the end command. The bytes use the platform default charset.
			process.getOutputStream ().write (("\n" + expr + "\n").getBytes ());
			process.getOutputStream ().write (RWrapperRuntimeImpl.END_COMMAND.getBytes ());
			process.getOutputStream ().flush ();
			this.read (process, out);
			return out.toString ();
		} catch (final IOException e) {
			throw new UncheckedIOException (e);
		}
	}
}
