/*
 * Chooses a ReflectionFactory once, when the class loads, and offers a helper that wraps a Java
 * class in a ClassReference.
 */
package dev.garsato.pi;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.ReflectionFactory;

public abstract class Reflection {
    public static final ReflectionFactory FACTORY;

    static {
        ReflectionFactory factory = null;
        try {
            // Loads the full reflection implementation by name when it is present. Any of the
            // caught failures leaves factory null, and then the plain ReflectionFactory is used.
            Class<?> impl = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl");
            factory = (ReflectionFactory) impl.newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // falls back to the default factory below
        }
        if (factory == null) {
            factory = new ReflectionFactory();
        }
        FACTORY = factory;
    }

    public static ClassReference kotlinClassOf(Class jClass) {
        // Builds a new ClassReference on every call and keeps no cache.
        return new ClassReference(jClass);
    }
}
