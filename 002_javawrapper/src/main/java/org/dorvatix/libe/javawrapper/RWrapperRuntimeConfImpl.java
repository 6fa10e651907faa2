/*
 * Holds the system properties and the R process created by RWrapperRuntimeImpl, returned by getRsc
 * and getS.
 */
package org.dorvatix.libe.javawrapper;

import java.util.Properties;

public class RWrapperRuntimeConfImpl implements RWrapperConf {

	private Properties	rsc;
	private Process		process;

	public RWrapperRuntimeConfImpl (Properties rsc, Process process) {
		this.rsc = rsc;
		this.process = process;
	}

	@Override
	public Object getRsc () {
		return this.rsc;
	}

	@Override
	public Object getS () {
		return this.process;
	}

}
