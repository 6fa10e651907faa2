/*
 * Java view of a script whose R function test takes one argument.
 */
package org.dorvatix.libe.javawrapper;

public interface IMyFile {
	Object test (String value);
}
