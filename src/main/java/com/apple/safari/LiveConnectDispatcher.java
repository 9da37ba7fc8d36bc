/*
 * Invokes a reflected Java method for JavaScript, with javascriptThis as the receiver. Exceptions
 * thrown by the method arrive wrapped in InvocationTargetException.
 */
package com.apple.safari;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LiveConnectDispatcher {
    
    public static Object dispatchMethod(Method method, Object javascriptThis, Object[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
	return method.invoke(javascriptThis, args);
    }
    
}
