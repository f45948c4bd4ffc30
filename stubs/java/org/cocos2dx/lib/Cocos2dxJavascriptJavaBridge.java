// Stand-in for the Cocos2d-x engine's JS<->Java bridge (org.cocos2dx.lib): evalString prints and keeps each
// JS string the app evaluates; callStaticMethod calls a static Java method the way jsb.reflection does.
package org.cocos2dx.lib;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * callStaticMethod resolves the method from the JNI descriptor and turns string arguments into the
 * declared primitive types, so "2.7" for an int parameter becomes 2.
 */
public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> EVALUATED = Collections.synchronizedList(new ArrayList<>());

    /**
     * The library's evalString is native and runs the string in the engine's JavaScript VM; here
     * nothing runs and 0 is always returned.
     */
    public static int evalString(String value) {
        EVALUATED.add(value);
        System.out.println("js: " + value);
        return 0;
    }

    /** Every JS string evaluated so far, oldest first. */
    public static List<String> evaluated() {
        synchronized (EVALUATED) {
            return new ArrayList<>(EVALUATED);
        }
    }

    /** Finds the static method by its JNI signature, private ones too, and converts each argument to its type. */
    public static Object callStaticMethod(String className, String methodName, String signature, Object... args)
            throws Exception {
        Class<?> owner = Class.forName(className.replace('/', '.'));
        List<Class<?>> types = new ArrayList<>();
        int i = 1;
        while (signature.charAt(i) != ')') {
            int start = i;
            while (signature.charAt(i) == '[') {
                i++;
            }
            i = signature.charAt(i) == 'L' ? signature.indexOf(';', i) + 1 : i + 1;
            types.add(typeOf(signature.substring(start, i)));
        }
        Method method = owner.getDeclaredMethod(methodName, types.toArray(new Class<?>[0]));
        if (method.getReturnType() != typeOf(signature.substring(i + 1))) {
            throw new NoSuchMethodException(className + "." + methodName + signature);
        }
        method.setAccessible(true);
        Object[] values = new Object[types.size()];
        for (int k = 0; k < values.length; k++) {
            values[k] = convert(args[k], types.get(k));
        }
        return method.invoke(null, values);
    }

    private static Class<?> typeOf(String descriptor) throws ClassNotFoundException {
        switch (descriptor.charAt(0)) {
            case 'V': return void.class;
            case 'Z': return boolean.class;
            case 'I': return int.class;
            case 'F': return float.class;
            case 'D': return double.class;
            case 'J': return long.class;
            case 'L': return Class.forName(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'));
            default: return Class.forName(descriptor.replace('/', '.'));
        }
    }

    private static Object convert(Object arg, Class<?> type) {
        if (!(arg instanceof String) || type == String.class) {
            return arg;
        }
        String text = (String) arg;
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == int.class) return (int) Double.parseDouble(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == long.class) return Long.parseLong(text);
        return arg;
    }
}
