package org.aspectj.runtime.reflect;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.lang.reflect.SourceLocation;

/**
 * Resolves names to classes through the owner's class loader and creates descriptor objects. d
 * counts slots handed out by this instance, starting at 0.
 */
public final class b_2 {

    public b_2(final String name, final Class owner) {
        this.c = name;
        this.a = owner;
        d = 0;
        // Names are looked up in the loader that loaded the owner. If that loader is null, lookups
        // use Class.forName with one argument instead.
        b = owner.getClassLoader();
    }

    static Class a(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException ex) {
            // Turns the checked exception into an Error so callers need no throws clause. Only the
            // message is kept, not the cause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Cached class returned for names that cannot be resolved
    static Class f;

    // Primitive type names mapped to their classes
    static Hashtable e = new Hashtable();

    static {
        e.put("void", Void.TYPE);
        e.put("boolean", Boolean.TYPE);
        e.put("byte", Byte.TYPE);
        e.put("char", Character.TYPE);
        e.put("short", Short.TYPE);
        e.put("int", Integer.TYPE);
        e.put("long", Long.TYPE);
        e.put("float", Float.TYPE);
        e.put("double", Double.TYPE);
    }

    // "*" gives null, primitives come from the table, unresolvable names give ClassNotFoundException's class
    static Class a(final String className, final ClassLoader loader) {
        // A "*" entry becomes null, so the arrays built below can hold null elements.
        if (className.equals("*")) {
            return null;
        }
        // Primitive names must be looked up first, because Class.forName("int") throws
        // ClassNotFoundException.
        final Class primitive = (Class) e.get(className);
        if (primitive != null) {
            return primitive;
        }
        try {
            if (loader == null) {
                return Class.forName(className);
            }
            // Passing false loads the class without running its static initializers.
            return Class.forName(className, false, loader);
        } catch (final ClassNotFoundException ex) {
            // The fallback class is looked up once and then reused. A name that cannot be resolved
            // yields that class rather than an exception.
            if (f == null) {
                f = a("java.lang.ClassNotFoundException");
            }
            return f;
        }
    }

    private static Object[] g;

    static {
        g = new Object[0];
    }

    String c;

    Class a;

    int d;
    ClassLoader b;

    public static JoinPoint a(
            final JoinPoint.StaticPart bootstrap, final Object target, final Object data) {
        return new JoinPointImpl(bootstrap, target, data, g);
    }

    public static JoinPoint a(final JoinPoint.StaticPart bootstrap,
            final Object target, final Object data, final Object arg) {
        return new JoinPointImpl(bootstrap, target, data, new Object[] { arg });
    }

    public JoinPoint.StaticPart a(final String slotName,
            final Signature slotType, final int op) {
        // Each call takes the next slot number in call order (0, 1, 2, ...). The line number
        // passed on is always -1.
        return new JoinPointImpl.StaticPartImpl(d++, slotName, slotType,
                a(op, -1));
    }

    // The list arguments are ':'-separated; classId is parsed as hexadecimal
    public MethodSignature a(final String classId,
            final String methodName, final String methodClass, final String methodSig,
            final String methodNames, final String excNames, final String retName) {
        // The id is hexadecimal, so "1a" gives 26. Text that is not hex throws
        // NumberFormatException.
        final int id = Integer.parseInt(classId, 16);
        final Class declaringClass = a(methodClass, b);
        // StringTokenizer skips empty pieces: "" gives no parameters, and "a::b" gives two.
        final StringTokenizer sigTokenizer = new StringTokenizer(methodSig, ":");
        final int sigCount = sigTokenizer.countTokens();
        final Class[] paramTypes = new Class[sigCount];
        int index = 0;
        for (int i = 0; i < sigCount; i++) {
            paramTypes[i] = a(sigTokenizer.nextToken(), b);
        }
        final StringTokenizer namesTokenizer = new StringTokenizer(methodNames, ":");
        final int namesCount = namesTokenizer.countTokens();
        final String[] names = new String[namesCount];
        for (int i = 0; i < namesCount; i++) {
            names[i] = namesTokenizer.nextToken();
        }
        final StringTokenizer excTokenizer = new StringTokenizer(excNames, ":");
        final int excCount = excTokenizer.countTokens();
        final Class[] excTypes = new Class[excCount];
        for (; index < excCount; index++) {
            excTypes[index] = a(excTokenizer.nextToken(), b);
        }
        final Class retType = a(retName, b);
        return new MethodSignatureImpl(id,
                methodName, declaringClass, paramTypes, names, excTypes, retType);
    }

    public SourceLocation a(final int op, final int lnum) {
        // Only op is used; lnum is ignored.
        return new SourceLocationImpl(a, c, op);
    }
}
