/*
 * Stand-in for the server's control tool: sends its arguments to the server in one line, prints
 * the answer and exits 0 only when the server accepted the command.
 */
package com.fensalor.tools.appctl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;

public class Main {

	public static void main(String[] args) throws IOException {
		if (args.length < 6 || !args[0].equals("-s") || !args[2].equals("-p")) {
			System.err.println("usage: Main -s host:port -p password cmd name [path options]");
			System.exit(2);
		}
		String[] server = args[1].split(":");
		try (Socket socket = new Socket(server[0], Integer.parseInt(server[1]))) {
			new PrintWriter(socket.getOutputStream(), true).println(String.join("\t", args));
			String answer = new Scanner(socket.getInputStream()).nextLine();
			System.out.println(answer);
			System.exit(answer.startsWith("OK") ? 0 : 1);
		}
	}

}
