/*
 * Stand-in for the application server: holds applications in memory and answers one command a
 * connection. Usage: StubServer PORT PASSWORD
 */
package com.fensalor.tools.appctl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class StubServer extends Thread {

	private final ServerSocket socket;

	private final String password;

	/** Installed applications: name to path and install options. */
	private final Map<String, String> apps = new HashMap<>();

	private final Set<String> running = new HashSet<>();

	public StubServer(ServerSocket socket, String password) {
		this.socket = socket;
		this.password = password;
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException {
		new StubServer(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()), args[1]).run();
	}

	public void run() {
		while (true) {
			try (Socket client = socket.accept()) {
				String[] args = new Scanner(client.getInputStream()).nextLine().split("\t");
				String answer = answer(args);
				System.out.println(args[4] + " " + args[5] + ": " + answer);
				new PrintWriter(client.getOutputStream(), true).println(answer);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** args: -s host:port -p password cmd name [path options] */
	private String answer(String[] args) {
		String command = args[4], name = args[5];
		if (!args[3].equals(password)) {
			return "ERROR wrong password";
		}
		if (command.equals("install")) {
			apps.put(name, String.join(" ", Arrays.copyOfRange(args, 6, args.length)));
		} else if (!apps.containsKey(name)) {
			return "ERROR no application " + name;
		}
		if (command.equals("start") || command.equals("restart")) {
			running.add(name);
		} else {
			running.remove(name);
		}
		if (command.equals("uninstall")) {
			return "OK uninstalled " + name + " " + apps.remove(name);
		}
		return "OK " + name + " " + apps.get(name) + (running.contains(name) ? " running" : " stopped");
	}

}
