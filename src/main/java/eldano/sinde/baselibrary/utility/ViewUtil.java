/*
 * Wires views to an object by reflection. bind walks the target's class chain from the most
 * derived class upward and stops at the first class whose name starts with android. or java. For
 * each class it sets annotated fields and attaches listeners that call annotated methods. Every
 * listener goes through invoke, which fills the method's parameters from the callback's values by
 * type; wrap lets int and long parameters accept the boxed values. Views are looked up once, at
 * call time, so root must already hold them.
 */
package eldano.sinde.baselibrary.utility;

import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds a target's @FindById fields, @OnClick and @OnItemClick methods (its own and its
 * superclasses') to the views found under root. Ids that root does not hold are skipped.
 */
public class ViewUtil {

    public static void bind(final Object target, View root) {
        // Subclass members are handled before superclass members. If a superclass binds the same
        // id again, its listener replaces the subclass's, because a view keeps only its last click
        // listener.
        for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                FindById findById = field.getAnnotation(FindById.class);
                if (findById != null) {
                    View view = root.findViewById(findById.id());
                    if (view != null) {
                        // Needed for private fields; without it set would throw
                        // IllegalAccessException, which is rethrown unchecked.
                        field.setAccessible(true);
                        try {
                            field.set(target, view);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            // getDeclaredMethods includes private methods but not inherited ones; the outer loop
            // reaches inherited methods class by class.
            for (final Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick != null) {
                    // Set once, before any listener exists, so later invocations of a private
                    // method succeed.
                    method.setAccessible(true);
                    for (int id : onClick.ids()) {
                        View view = root.findViewById(id);
                        if (view != null) {
                            // The listener holds method and target, so the view keeps target
                            // reachable while the listener is set.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    invoke(method, target, v);
                                }
                            });
                        }
                    }
                }
                OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
                if (onItemClick != null) {
                    method.setAccessible(true);
                    for (int id : onItemClick.ids()) {
                        View view = root.findViewById(id);
                        // instanceof is false for null, so a missing id or a view that is not an
                        // AdapterView silently gets no listener.
                        if (view instanceof AdapterView) {
                            ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
                                    // parent and v are both Views, so a method declared (View x)
                                    // receives parent, and a method declared (View x, View y)
                                    // receives parent then v. An int parameter receives position.
                                    invoke(method, target, parent, v, position, itemId);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the walk out of platform and JDK classes, so members of Activity or Object are never
     * scanned.
     */
    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

    /**
     * Passes each declared parameter the first unused argument of its type.
     */
    private static void invoke(Method method, Object target, Object... available) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // Marks values already given out, so one value never fills two parameters of the same
        // type.
        boolean[] used = new boolean[available.length];
        for (int i = 0; i < types.length; i++) {
            for (int j = 0; j < available.length; j++) {
                // Greedy, in declaration order: each parameter takes the first unused value it
                // fits. A parameter nothing fits stays null, and for an int or long parameter
                // Method.invoke then throws IllegalArgumentException.
                if (!used[j] && wrap(types[i]).isInstance(available[j])) {
                    args[i] = available[j];
                    used[j] = true;
                    break;
                }
            }
        }
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so callers see the method's own RuntimeException or Error;
            // checked causes are wrapped in RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * isInstance on a primitive class is always false, so int and long map to their boxes to match
     * the autoboxed position and itemId. Other primitive parameters keep their type and never
     * match.
     */
    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        return type;
    }
}
