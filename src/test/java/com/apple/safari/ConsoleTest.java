/*
 * Start-up with the console property set, and the debug keys of the console window.
 */
package com.apple.safari;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

public class ConsoleTest {

	/**
	 * The key event goes straight to each listener instead of through the event queue, so the
	 * handler's output is already in the text area when this returns.
	 */
	private static String keyPressed(TextArea textArea, int keyCode) {
		KeyEvent event = new KeyEvent(textArea, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : textArea.getKeyListeners())
			listener.keyPressed(event);
		return textArea.getText();
	}

	@Test
	public void startRoutesOutputToTheConsoleAndKeysDebug() {
		// The property is set before Browser.start, which is expected to open the console and
		// install AppletSecurityManager.
		System.setProperty("com.apple.safari.showConsole", "true");
		Browser.start();
		assertTrue(System.getSecurityManager() instanceof AppletSecurityManager);

		System.out.println("to the console");
		TextArea textArea = null;
		// The visible console window holds the text area as its first component.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof ConsoleWindow && frame.isVisible())
				textArea = (TextArea)frame.getComponent(0);
		}
		assertEquals("to the console\n", textArea.getText());

		// Each key produces its own report: t lists threads, v dumps stacks, m reports memory, f
		// runs finalization, g collects garbage, and c clears the text.
		assertTrue(keyPressed(textArea, KeyEvent.VK_T).contains("Dump thread list ...\nGroup main"));
		assertTrue(keyPressed(textArea, KeyEvent.VK_V).contains("\"" + Thread.currentThread().getName() + "\" prio="));
		assertTrue(keyPressed(textArea, KeyEvent.VK_M).endsWith("%) ... completed.\n"));
		assertTrue(keyPressed(textArea, KeyEvent.VK_F).contains("Finalize objects on finalization queue ... completed.\nMemory: "));
		assertTrue(keyPressed(textArea, KeyEvent.VK_G).contains("Garbage collect ... completed.\nMemory: "));
		assertEquals("", keyPressed(textArea, KeyEvent.VK_C));
	}
}
