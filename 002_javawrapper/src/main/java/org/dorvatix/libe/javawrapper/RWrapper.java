/*
 * Evaluates expressions in a session obtained from initLocalInstance, the first step.
 */
package org.dorvatix.libe.javawrapper;

public interface RWrapper {
	RWrapperConf initLocalInstance ();

	Object eval (RWrapperConf rwc, String expression);
}
