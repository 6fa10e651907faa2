/*
 * Checked exception wrapping Javassist and reflection failures during class generation.
 */
package org.dorvatix.libe.javawrapper;

public class WrapException extends Exception {

	private static final long	serialVersionUID	= 6902860909348597100L;

	public WrapException (final Exception e) {
		super (e);
	}

}
