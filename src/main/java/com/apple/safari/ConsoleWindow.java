/*
 * A 400-by-400 AWT frame with a read-only text area that works as a key-driven debug console. Key
 * presses in the text area can dump threads or stacks, report memory, run finalization, collect
 * garbage or clear the text. Memory and collection reports are appended to the window, while
 * thread and finalization output goes to standard output. DebugUtilities reuses dumpThreadGroup to
 * build its thread list.
 */
package com.apple.safari;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class ConsoleWindow extends Frame implements KeyListener {

    private static final long serialVersionUID = 1L;
    
    /**
     * Both append and clear lock on this object, so text updates made from different threads do
     * not interleave.
     */
    private TextArea textArea;
    
    public ConsoleWindow() {
        super("Debug Window");
        
        setSize(400, 400);
        
        textArea = new TextArea();
        textArea.setEditable(false);
        // The window listens to its own text area, so the debug keys act only while the text area
        // has focus.
        textArea.addKeyListener(this);
        
        add(textArea);
    }
    
    public void append(String s) {
        synchronized (textArea) {
            textArea.append(s);
        }
    }
    
    public void clear() {
        synchronized (textArea) {
            textArea.setText("");
        }
    }
    
    //---------------
    //
    // Debug information
    //
    //---------------
    
    static void dumpThread(Thread t, StringBuffer stringBuffer) {
        stringBuffer.append("   " + t.getName() + "," + t.getPriority());
        if (t.isAlive())
            stringBuffer.append(",alive");      
        if (t.isDaemon())
            stringBuffer.append(",daemon");       
        stringBuffer.append("\n");  
    }
         
    static void dumpThreadGroup(ThreadGroup g, StringBuffer stringBuffer) {
        int i, count;
        
        stringBuffer.append("Group " + g.getName());
        stringBuffer.append(",ac=" + g.activeCount());
        stringBuffer.append(",agc=" + g.activeGroupCount());
        stringBuffer.append(",pri=" + g.getMaxPriority() + "\n");
        
        // The arrays are sized from the active counts, which are only estimates, so the count
        // returned by enumerate bounds each loop rather than the array length. Subgroups are
        // walked by recursion with enumerate's recurse flag off, so each thread is listed once,
        // under its own group.
        Thread threads[] = new Thread[g.activeCount()];
        count = g.enumerate(threads, false);
        for (i = 0; i < count; i++)
            dumpThread(threads[i], stringBuffer);
        
        ThreadGroup groups[] = new ThreadGroup[g.activeGroupCount()];
        count = g.enumerate(groups, false);
        for (i = 0; i < count; i++)
            dumpThreadGroup(groups[i], stringBuffer);
    }
    
    void garbageCollect() {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        
        append("Garbage collect ... completed.\n");
        printMemoryUsage();
    }
    
    void printMemoryUsage() {        
        Runtime runtime = Runtime.getRuntime();
        long memoryLong = runtime.totalMemory();
        long freeLong = runtime.freeMemory();
        // This is the truncated percentage of the heap in use. For 1000K total and 250K free it
        // gives 100 - 25 = 75.
        int memInt = 100 - (int)(freeLong*100./memoryLong);
        String s = "Memory: " + (memoryLong/1024) + "K Free: " + (freeLong/1024) + "K (" + memInt + "%) ... completed.\n";
        append(s);
    }
    
    void callFinalizers() {        
        // Unlike the memory report, this progress text goes to standard output, and only the
        // memory figure that follows reaches the window.
        System.out.print("Finalize objects on finalization queue ... ");
        System.runFinalization();
        System.out.println("completed.");
        printMemoryUsage();
    }

    //---------------
    //
    // KeyListener
    //
    //---------------

    public void keyPressed(KeyEvent e) {
        // Letters are matched by key code, so Shift does not change the result, and any other key
        // is ignored.
        switch (e.getKeyCode()) {
            case KeyEvent.VK_T:
                DebugUtilities.dumpThreads(System.out);
                break;
            case KeyEvent.VK_V:
                DebugUtilities.dumpThreadStacks(System.out);
                break;
            case KeyEvent.VK_M:
                printMemoryUsage();
                break;
            case KeyEvent.VK_F:
                callFinalizers();
                break;
            case KeyEvent.VK_G:
                garbageCollect();
                break;
            case KeyEvent.VK_C:
                clear();
                break;
        }
    }
    
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}
    
}
