/*
 * Holds the host, port, password, command and application name that Ant sets from build-file
 * attributes through the setters. As a DataType it can be declared once with an id, and tasks that
 * reference it read the values back through the getters.
 */
package com.fensalor.ant.types;

import org.apache.tools.ant.types.DataType;

public class AppControlInfo extends DataType {

	private String host;

	/** -1 means "not set", as in AppControl. */
	private int port = -1;

	private String pwd;

	private String cmd;

	private String name;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPwd() {
		return pwd;
	}

	public String getCmd() {
		return cmd;
	}

	public String getName() {
		return name;
	}

}
