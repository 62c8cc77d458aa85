package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.reflect.b_2;
import org.junit.Test;

/** b_2, AspectJ's runtime factory, builds aspectjrt's signature, static part and join point. */
public class AspectFactoryTest {

    @Test
    public void makesSignatureStaticPartAndJoinPoint() {
        b_2 factory = new b_2("Owner.java", AspectFactoryTest.class);
        MethodSignature signature = factory.a("11", "send", "java.lang.String", "int::no.such.Type",
                "count:name", "java.io.IOException", "void");
        assertEquals(17, signature.getModifiers());
        assertEquals("send", signature.getName());
        assertSame(String.class, signature.getDeclaringType());
        assertArrayEquals(new Class[] {int.class, ClassNotFoundException.class}, signature.getParameterTypes());
        assertArrayEquals(new String[] {"count", "name"}, signature.getParameterNames());
        assertArrayEquals(new Class[] {IOException.class}, signature.getExceptionTypes());
        assertSame(void.class, signature.getReturnType());

        JoinPoint.StaticPart first = factory.a("method-call", signature, 42);
        JoinPoint.StaticPart second = factory.a("method-execution", signature, 43);
        assertEquals("method-call", first.getKind());
        assertSame(signature, first.getSignature());
        assertEquals("Owner.java:42", first.getSourceLocation().toString());
        assertSame(AspectFactoryTest.class, first.getSourceLocation().getWithinType());
        assertEquals(1, second.getId() - first.getId());

        Object caller = new Object();
        JoinPoint point = b_2.a(first, caller, "target", 5);
        assertSame(caller, point.getThis());
        assertEquals("target", point.getTarget());
        assertArrayEquals(new Object[] {5}, point.getArgs());
        assertEquals(0, b_2.a(second, caller, "target").getArgs().length);
    }
}
