/*
 * Generates a class from myfile.script in the working directory that implements IMyFile. It
 * creates an instance, which evaluates the script in R, and prints the result of test("echo").
 */
package org.dorvatix.libe.javawrapper;

import java.io.File;

public class TestRInvoker {
	private static final String	MYFILE	= "myfile.script";

	public static void main (final String [] args) {
		IMyFile mf = null;
		Class<IMyFile> mfc = null;
		try {
			mfc = new FunctionJavaWrapper ().parse (new File (TestRInvoker.MYFILE), IMyFile.class, RWrapperRuntimeImpl.class);
			mf = mfc.newInstance ();
			System.out.println (mf.test ("echo"));
		} catch (final Exception e) {
			e.printStackTrace ();
		}
	}
}
