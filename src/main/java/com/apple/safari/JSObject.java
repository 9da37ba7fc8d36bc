/*
 * A concrete JavaScript object bridge that wraps a native handle. Each scripting and member
 * operation passes the handle and its arguments to a matching static native method, which does the
 * work and returns the result. The handle is set once in the constructor and passed to
 * nativeFinalize when the object is finalized, so the native object must stay valid for the whole
 * life of the wrapper.
 */
package com.apple.safari;

import netscape.javascript.JSException;

public class JSObject extends netscape.javascript.JSObject {
    
    
    //---------------
    //
    // Constructors and Finalization
    //
    //---------------
    
    public JSObject(long nativeInstance) {
        // The handle comes from the caller, and no method here changes it afterwards.
        this.nativeInstance = nativeInstance;
    }
    
    public String toString() {
        return nativeToString(nativeInstance);
    }
    
    private static native String nativeToString(long nativeInstance);
    
    /**
     * Releases the native counterpart when the garbage collector finalizes this wrapper.
     */
    protected void finalize() { nativeFinalize(nativeInstance); }
    
    private static native void nativeFinalize(long nativeInstance);
    
    
    //---------------
    //
    // Scripting
    //
    //---------------
    
    public Object call(String methodName, Object[] args) throws JSException {
        // The result and any JSException come straight from nativeCall, with no conversion on the
        // Java side.
        return  nativeCall(nativeInstance, methodName, args);
    }
    
    private static native Object nativeCall(long nativeInstance, String methodName, Object[] args);
    
    public Object eval(String s) throws JSException {
        return nativeEval(nativeInstance, s);   
    }
    
    private static native Object nativeEval(long nativeInstance, String script);
    
    
    //---------------
    //
    // Manipulating members
    //
    //---------------
    
    public Object getMember(String name) throws JSException {
        return nativeGetMember(nativeInstance, name);
    }
    
    private static native Object nativeGetMember(long nativeInstance, String name);
    
    /**
     * Slots give access by index, separate from the named members handled by getMember and
     * setMember.
     */
    public Object getSlot(int index) throws JSException {		
        return nativeGetSlot(nativeInstance, index);
    }   
    
    private static native Object nativeGetSlot(long nativeInstance, int index);
    
    public void removeMember(String name) throws JSException {    
        nativeRemoveMember(nativeInstance, name);
    }
    
    private static native void nativeRemoveMember(long nativeInstance, String name);
    
    public void setMember(String name, Object value) throws JSException {
        nativeSetMember(nativeInstance, name, value);
    }
    
    private static native void nativeSetMember(long nativeInstance, String name, Object value);
    
    public void setSlot(int index, Object value) throws JSException { 
        nativeSetSlot(nativeInstance, index, value);
    }
    
    private static native void nativeSetSlot(long nativeInstance, int index, Object value);
    
    private long nativeInstance;
}
