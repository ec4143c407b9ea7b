/*
 * Ant task that forks a Java process to install, uninstall, start, stop or restart an application
 * on a host. Settings come first from the task's own attributes, then from an optional referenced
 * AppControlInfo for anything still unset, then from built-in defaults. execute validates the
 * result, builds the argument list and runs the helper class with the configured classpath.
 */
package com.fensalor.ant.tasks;

import com.fensalor.ant.types.AppControlInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;


public class AppControl extends Task {
	
	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 6888;
	private static final String DEFAULT_PASSWORD = "admin";

	private String host;

	/**
	 * -1 marks the port as unset, so merge and useDefaults replace it; an explicit -1 is treated
	 * the same way.
	 */
	private int port = -1;

	private String password;

	private String command;

	private String appName;

	private String appPath;

	private boolean isRemote = false;

	private String configFileName;

	private String vhost;

	private String context;

	private Path classpath;

	private Reference ref;

	/**
	 * execute accepts only these exact, case-sensitive values, after trimming surrounding
	 * whitespace.
	 */
	private static List supportCommands = new ArrayList();

	private static String CALLEE_CLASSNAME = "com.fensalor.tools.appctl.Main";

	static {
		supportCommands.add("install");
		supportCommands.add("uninstall");
		supportCommands.add("start");
		supportCommands.add("stop");
		supportCommands.add("restart");
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPwd(String password) {
		this.password = password;
	}

	public void setCmd(String command) {
		this.command = command;
	}

	public void setName(String appName) {
		this.appName = appName;
	}

	public void setPath(String appPath) {
		this.appPath = appPath;
	}

	public void setRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public void setConfig(String configFileName) {
		this.configFileName = configFileName;
	}

	public void setVhost(String vhost) {
		this.vhost = vhost;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void execute() throws BuildException {

		// merge must run before useDefaults so that values from the referenced object take
		// precedence over the built-in defaults.
		merge();

		useDefaults();
		
		
		// A port such as 70000, given directly or through the reference, stops the build here.
		if (port < 0 || port > 65535) {
			throw new BuildException("port must be between 0-65535: " + port);
		}

		if (command == null) {
			throw new BuildException("attribute cmd must be present!");
		} else {
			command = command.trim();
			if (!supportCommands.contains(command)) {
				throw new BuildException(
						"cmd is not supported: "
								+ command
								+ " \nSupported commands is install,uninstall,start,stop,restart");
			}
		}

		if (appName == null) {
			throw new BuildException("attribute name must be present!");
		}

		// Only install needs a path; the other commands never pass one.
		if ("install".equals(command) && appPath == null) {
			throw new BuildException("attribute path must be present!");
		}

		Java helperTask = (Java) getProject().createTask("java");
		helperTask.setFork(true);
		helperTask.setClassname(CALLEE_CLASSNAME);
		helperTask.setTaskName(getTaskName());

		// Arguments follow a fixed order, for example "-s myhost:8080 -p secret start shop" for a
		// start command.
		List args = new ArrayList();
		args.add("-s");
		args.add(host + ":" + port);
		args.add("-p");
		args.add(password);
		args.add(command);
		args.add(appName);

		// The path and the optional remote, config, vhost and context flags are sent only for
		// install and are ignored otherwise.
		if ("install".equals(command)) {
			args.add(appPath);
			if (isRemote)
				args.add("-remote");
			if (configFileName != null) {
				args.add("-config");
				args.add(configFileName);
			}
			if (vhost != null) {
				args.add("-vhost");
				args.add(vhost);
			}
			if (context != null) {
				args.add("-context");
				args.add(context);
			}
		}

		for (Iterator ite = args.iterator(); ite.hasNext();) {
			String arg = (String) ite.next();
			helperTask.createArg().setValue(arg);
		}

		helperTask.setClasspath(classpath);
		// A nonzero exit status is only logged, so the build continues after a failed command.
		int exit = helperTask.executeJava();

		if (exit != 0) {
			log("Failed to " + command + " application " + appName);
		}
	}

	/**
	 * Repeated calls append to the first path instead of replacing it.
	 */
	public void setClasspath(Path classpath) {
		if (this.classpath == null) {
			this.classpath = classpath;
		} else {
			this.classpath.append(classpath);
		}
	}

	/**
	 * Creates the shared classpath on first use and returns a new nested element inside it.
	 */
	public Path createClasspath() {
		if (this.classpath == null) {
			this.classpath = new Path(getProject());
		}
		return this.classpath.createPath();
	}

	public void setClasspathRef(Reference r) {
		createClasspath().setRefid(r);
	}

	public void setRefid(Reference r) {
		ref = r;
	}

	/**
	 * Fills only host, port, password, cmd and name, and only when each is still null or -1; the
	 * other attributes are never taken from the reference. The cast throws if the referenced
	 * object is not an AppControlInfo.
	 */
	private void merge() {
		if (ref != null) {
			AppControlInfo info = (AppControlInfo) ref.getReferencedObject();
			if (host == null) {
				host = info.getHost();
			}
			if (port == -1) {
				port = info.getPort();
			}
			if (password == null) {
				password = info.getPwd();
			}
			if (command == null) {
				command = info.getCmd();
			}
			if (appName == null) {
				appName = info.getName();
			}
		}
	}

	private void useDefaults() {
		if (host == null) {
			host = DEFAULT_HOST;
		}
		if (port == -1) {
			port = DEFAULT_PORT;
		}
		if (password == null) {
			password = DEFAULT_PASSWORD;
		}
	}
	
}
