/*
 * Calls static methods by class and method name through reflection, logging failures rather than
 * throwing. getInstance resolves the class or returns null, and invoke looks up the public method
 * by its parameter types and calls it with a null receiver. A missing class surfaces as a
 * NullPointerException inside invoke and is logged like a missing method.
 */
package com.quadevia.tabridge.hacks;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class BaseReflection {

    /**
     * Invoke static java method
     */
    protected static void invoke(String className, String methodName, Class<?>[] methodParams, Object[] paramsValue) {
        Class<?> cl = getInstance(className);
        try {
            // getMethod finds only public methods, inherited ones included, and methodParams must
            // match the declared parameter types exactly.
            Method method = cl.getMethod(methodName, methodParams);
            // The receiver is null, so targeting an instance method throws NullPointerException,
            // which is caught and logged.
            method.invoke(null, paramsValue);
            Log.d("Reflection", methodName + " invoked");
            Log.d("Reflection", "with params type: " + Arrays.toString(methodParams));
        } catch (NullPointerException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            Log.d("Reflection", methodName + " > not found or went in error: " + e.getMessage());
        }
    }

    /**
     * Looks up a java class by name, or returns null if not found
     */
    protected static Class<?> getInstance(String className) {
        Class<?> cl = null;
        try {
            cl = Class.forName(className);
            Log.d("Reflection", className + "class found");
        } catch (ClassNotFoundException e) {
            Log.d("Reflection", "class not found: " + e.getMessage());
        }
        return cl;
    }
}
