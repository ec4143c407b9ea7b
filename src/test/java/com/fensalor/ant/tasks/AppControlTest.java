/*
 * Runs the appctl task against a StubServer that listens on a free loopback port for the whole
 * class. Each test loads example/build.xml with that port as a user property and records every
 * logged message. It then asserts on the stub's answers and on the forked command lines Ant logs.
 */
package com.fensalor.ant.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fensalor.tools.appctl.StubServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppControlTest {

	/**
	 * Set once in startServer and shared by every test.
	 */
	private static int port;

	private final Project project = new Project();

	private final StringBuilder log = new StringBuilder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, so runs never collide on a fixed one.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = socket.getLocalPort();
		// StubServer marks itself as a daemon thread, so it never keeps the JVM alive after the
		// tests finish.
		new StubServer(socket, "admin").start();
	}

	@Before
	public void loadExample() {
		project.init();
		project.setBasedir("example");
		// A user property overrides any appctl.port the build file defines, so the build talks to
		// the stub.
		project.setUserProperty("appctl.port", "" + port);
		// Keeps debug messages: Ant logs the forked command there, one argument a line.
		project.addBuildListener(new DefaultLogger() {
			public void messageLogged(BuildEvent event) {
				log.append(event.getMessage()).append('\n');
			}
		});
		// Runs after the listener and property are set, so the build sees the stub's port and its
		// messages are recorded.
		ProjectHelper.configureProject(project, project.resolveFile("build.xml"));
	}

	private AppControl task(String cmd, String name) {
		// Needs loadExample to have configured the project so that the name appctl resolves to
		// AppControl.
		AppControl task = (AppControl) project.createTask("appctl");
		task.setCmd(cmd);
		task.setName(name);
		return task;
	}

	private boolean logged(String format, Object... args) {
		// JUnit creates a new instance for each test, so the search covers only this test's
		// messages.
		return log.toString().contains(String.format(format, args));
	}

	@Test
	public void installsWithPathAndOptionsInOrder() {
		project.executeTarget("deploy");
		// The stub answers with "OK", the name, the install arguments and the state, so this
		// checks their order; install leaves the application stopped.
		assertTrue(logged("OK app1 app1.war -remote -config app1.xml -vhost www -context /app1 stopped"));
	}

	@Test
	public void controlsInstalledApplicationWithoutPathOrOptions() {
		project.executeTarget("deploy");
		for (String command : new String[] { "start", "restart", "stop", "uninstall" }) {
			// The empty line after the name shows that no path or options were passed.
			assertTrue(command, logged("'%s'%n'app1'%n%n", command));
		}
		assertTrue(logged("OK uninstalled app1"));
		// The last start is refused: logged, and the build goes on.
		assertTrue(logged("Failed to start application app1"));
	}

	@Test
	public void attributesWinOverInfoWhichWinsOverDefaults() {
		AppControl fromInfo = task("stop", "app3");
		fromInfo.setRefid(new Reference(project, "server"));
		fromInfo.setPwd("secret");
		fromInfo.execute();
		// Host and port come from the server reference, while the pwd attribute overrides its
		// password.
		assertTrue(logged("'localhost:%d'%n'-p'%n'secret'", port));
		task("stop", "app3").execute();
		// Without a reference or attributes, the built-in defaults localhost:6888 and admin are
		// used; only the logged arguments are checked, not the result.
		assertTrue(logged("'localhost:6888'%n'-p'%n'admin'"));
	}

	@Test
	public void classpathAttributeAndNestedClasspathAddUp() {
		AppControl task = task("install", "app4");
		task.setPort(port);
		task.setPath("app4.war");
		task.setClasspath(new Path(project, "../target/test-classes"));
		// The attribute and the nested element are combined into one classpath for the forked
		// tool.
		task.createClasspath().setPath("../target/classes");
		task.execute();
		assertTrue(logged("OK app4 app4.war stopped"));
	}

	@Test
	public void rejectsBadAttributes() {
		assertEquals("attribute cmd must be present!", error(task(null, "app5")));
		assertTrue(error(task("reboot", "app5")).startsWith("cmd is not supported: reboot"));
		// The padded command passes the cmd check, so the reported error is the missing name.
		assertEquals("attribute name must be present!", error(task(" start ", null)));
		assertEquals("attribute path must be present!", error(task("install", "app5")));
		AppControl task = task("start", "app5");
		// 65536 is one above the largest TCP port.
		task.setPort(65536);
		assertEquals("port must be between 0-65535: 65536", error(task));
	}

	private String error(AppControl task) {
		return assertThrows(BuildException.class, task::execute).getMessage();
	}

}
