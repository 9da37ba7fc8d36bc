/*
 * Static helpers that print a thread report to a given stream. One lists the current thread's
 * group and its subgroups by reusing ConsoleWindow.dumpThreadGroup, and the other prints every
 * live thread's stack trace.
 */
package com.apple.safari;

import java.io.PrintStream;
import java.util.Map;

public class DebugUtilities {
    
    public static void dumpThreadStacks(PrintStream out) {
        Map<Thread,StackTraceElement []> stacks = Thread.getAllStackTraces();
        StringBuffer stringBuffer = new StringBuffer();
        
        for (Thread t : stacks.keySet()) {
            // Each header gives the thread name, priority and id in hex, followed by one indented
            // line per stack frame. The whole text is built first and then printed with a single
            // println.
            String s = String.format("\"%s\" prio=%d tid=%x\n",
                                                   t.getName(),
                                                   t.getPriority(),
                                                   t.getId());
            stringBuffer.append(s);
            for (StackTraceElement e : stacks.get(t))
                stringBuffer.append("    " + e + "\n");
        }
        
        out.println(stringBuffer.toString());
    }
    
    
    public static void dumpThreads(PrintStream out) {
        StringBuffer debugLog = new StringBuffer();
        debugLog.append("Dump thread list ...\n");
        // Only the calling thread's group and its descendants are listed, not every group in the
        // system.
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        
        ConsoleWindow.dumpThreadGroup(g, debugLog);
        
        debugLog.append("Done.\n");
        out.println(debugLog.toString());
    }
}
