package org.dorvatix.libe.javawrapper;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// In a class of its own: after an error R ends, and surefire gives each test class a JVM, so a new R.
public class RErrorTest {

	public interface Failing {
		Object fail ();
	}

	@Rule
	public TemporaryFolder	folder	= new TemporaryFolder ();

	@Test
	public void anRErrorReachesTheCaller () throws Exception {
		final File file = this.folder.newFile ("fail.r");
		Files.write (file.toPath (), "fail <- function () {\n\tstop ('no luck')\n}\n".getBytes ());
		final Failing failing = new FunctionJavaWrapper ().init (file, Failing.class);
		final IllegalStateException e = assertThrows (IllegalStateException.class, failing::fail);
		assertTrue (e.getMessage (), e.getMessage ().contains ("no luck"));
	}
}
