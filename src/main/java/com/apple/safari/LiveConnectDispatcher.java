/*
 * Invokes a reflected Java method for JavaScript, with javascriptThis as the receiver. Exceptions
 * thrown by the method arrive wrapped in InvocationTargetException.
 */
package com.apple.safari;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LiveConnectDispatcher {
    
    public static Object dispatchMethod(Method method, Object javascriptThis,  java.lang.Object[] args)  throws java.lang.IllegalArgumentException, java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException {
	return method.invoke(javascriptThis, args);
    }
    
}
