package org.dorvatix.libe.javawrapper;

import java.io.IOException;
import java.util.Properties;

public class RWrapperRuntimeImpl implements RWrapper {

	private static RWrapperConf	instance		= null;

	private static final String	COMMAND_LINE	= "R --vanilla --no-save --slave";

	private int					occ				= 0;

	@Override
	public RWrapperConf initLocalInstance () {
		final Properties rsc = System.getProperties ();
		Process process = null;
		if (RWrapperRuntimeImpl.instance == null) {
			try {
				process = Runtime.getRuntime ().exec (RWrapperRuntimeImpl.COMMAND_LINE);
			} catch (final IOException e) {
				e.printStackTrace ();
			}
			RWrapperRuntimeImpl.instance = new RWrapperRuntimeConfImpl (rsc, process);
		}
		return RWrapperRuntimeImpl.instance;
	}

	@Override
	public Object eval (RWrapperConf rwc, String expression) {

		return this.runProcess (rwc, expression);
	}

	private void read (final Process process, final StringBuffer out) throws IOException {
		int c;
		while ((this.occ != 0) && (process.getInputStream ().available () == 0) && (process.getErrorStream ().available () == 0))
			;
		this.occ++;
		while (process.getErrorStream ().available () > 0) {
			c = process.getErrorStream ().read ();
			out.append ((char) c);
		}
		if (out.length () > 0) {
			throw new IllegalStateException (out.toString ());
		}
		while (process.getInputStream ().available () > 0) {
			c = process.getInputStream ().read ();
			out.append ((char) c);
		}

	}

	private String runProcess (final RWrapperConf rwc, final String expr) {
		try {
			final StringBuffer out = new StringBuffer ("");
			final Process process = (Process) rwc.getS ();
			process.getOutputStream ().write (("\n" + expr + "\n").getBytes (), 0, expr.length () + 2);
			process.getOutputStream ().flush ();
			this.read (process, out);
			return out.toString ();
		} catch (final IOException e) {
			e.printStackTrace ();
		}
		return (null);
	}
}
