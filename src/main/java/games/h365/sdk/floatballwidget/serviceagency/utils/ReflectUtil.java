/*
 * Reflection helpers that create objects through a no-argument constructor and call methods by
 * name, private ones included, by switching off access checks. Both return null on most failures
 * after printing the stack trace. Only an exception thrown inside the constructor is rethrown, as
 * AgencyException.
 */
package games.h365.sdk.floatballwidget.serviceagency.utils;

import games.h365.sdk.floatballwidget.serviceagency.exception.AgencyException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {

    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // Only a failure raised by the constructor body is surfaced to the caller; lookup and
            // access failures fall through to the null return.
            throw new AgencyException("Do not do strange operation in the constructor.");
        }
        return null;
    }

    public static Object invokeMethod(Object object, String methodName, Object[] parameters,
            Class[] parameterTypes) {
        if (object == null || methodName == null || methodName.isEmpty()) {
            return null;
        }

        Method method = null;
        Class clazz = object.getClass();
        // Walks up from the object's runtime class and stops before Object, so a method declared
        // in a superclass is found. The first class with a matching signature wins.
        while (clazz != Object.class) {
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
                break;
            } catch (Exception ignore) {
            }
            clazz = clazz.getSuperclass();
        }

        if (method != null) {
            method.setAccessible(true);
            try {
                return method.invoke(object, parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
