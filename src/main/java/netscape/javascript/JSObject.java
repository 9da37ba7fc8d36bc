/*
 * Abstract API for scripting a JavaScript object from Java, implemented by
 * com.apple.safari.JSObject. getWindow finds an applet's page window through its applet context.
 */
package netscape.javascript;

import com.apple.safari.AppletContextImpl;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {
    
    protected JSObject () {}
    
    public abstract Object call(String methodName, Object[] args) throws JSException;
    
    public abstract Object eval(String s) throws JSException;
    
    public abstract Object getMember(String name) throws JSException;
    
    public abstract Object getSlot(int index) throws JSException;
    
    public abstract void removeMember(String name) throws JSException;
    
    public abstract void setMember(String name, Object value) throws JSException;
    
    public abstract void setSlot(int index, Object value) throws JSException;  
            
    public static JSObject getWindow(Applet applet) {
        AppletContext context = applet.getAppletContext();
        // Only an AppletContextImpl can supply a window here, and any other kind of context yields
        // null.
        if (context instanceof AppletContextImpl)
            return ((AppletContextImpl)context).getWindow();
        else 
            return null;
    } 
    
}
