/*
 * Session handle returned by initLocalInstance and passed back to eval.
 */
package org.dorvatix.libe.javawrapper;

public interface RWrapperConf {
	Object getRsc ();

	Object getS ();
}
