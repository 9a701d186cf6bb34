// Stand-in for org.progeeks.util's Inspector: a small working replacement written for this
// project.
package org.progeeks.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods on an object by name, so that command line words can select what a program does.
 */
public class Inspector {

    private final Object target;

    public Inspector( Object target ) {
        this.target = target;
    }

    /**
     * Calls the object's public no-argument method of that name and returns its result (null for
     * void). An exception thrown by the method is rethrown as is.
     */
    public Object callMethod( String name ) throws Exception {
        Method method;
        try {
            method = target.getClass().getMethod(name);
        } catch( NoSuchMethodException e ) {
            throw new NoSuchMethodException("No such method:" + name);
        }
        // A public method of a non-public class cannot be invoked through reflection otherwise.
        method.setAccessible(true);
        try {
            return method.invoke(target);
        } catch( InvocationTargetException e ) {
            Throwable cause = e.getCause();
            if( cause instanceof Exception ) {
                throw (Exception)cause;
            }
            if( cause instanceof Error ) {
                throw (Error)cause;
            }
            throw e;
        }
    }

}
