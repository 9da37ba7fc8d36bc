/*
 * Sends System.out and System.err into a ConsoleWindow by passing each write to the window's
 * append. initializeStream shows the window and installs one PrintStream over this stream for both
 * outputs.
 */
package com.apple.safari;

import java.io.OutputStream;
import java.io.PrintStream;

public class ConsoleOutputStream extends OutputStream {

	ConsoleWindow consoleWindow;
	
	public ConsoleOutputStream(ConsoleWindow consoleWindow) {
		this.consoleWindow = consoleWindow;
	}
	
	public void write(int c) {
		consoleWindow.append(String.valueOf((char)c));
	}

	public void write(byte b[], int off, int len) {
		// Bytes are decoded with the platform default charset, while the single-byte write casts
		// each byte straight to a char.
		String s = new String(b, off, len);
		consoleWindow.append(s);
	}
	
	public static void initializeStream() {
		ConsoleWindow w = new ConsoleWindow();
		w.setVisible(true);

		ConsoleOutputStream outputStream = new ConsoleOutputStream(w);
		PrintStream printStream = new PrintStream(outputStream);

		System.setErr(printStream);
		System.setOut(printStream);
	}
}
