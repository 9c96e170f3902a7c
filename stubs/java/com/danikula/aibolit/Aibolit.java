// Stand-in for the unavailable Aibolit library: sets content views and fills @InjectView fields by reflection.
package com.danikula.aibolit;

import android.app.Activity;
import android.view.View;

import com.danikula.aibolit.annotation.InjectView;

import java.lang.reflect.Field;

/**
 * Fills fields annotated with {@link InjectView} with views looked up by id. Fields declared in
 * superclasses are injected too; the walk stops at the first android or java class.
 */
public final class Aibolit {

    private Aibolit() {
    }

    /**
     * Calls {@code activity.setContentView(layoutId)}, then injects the activity's
     * {@link InjectView} fields from its window's decor view, where {@code activity.findViewById(id)}
     * looks too.
     *
     * @throws IllegalStateException if a view is missing or has a type the field can't hold
     */
    public static void setInjectedContentView(Activity activity, int layoutId) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        activity.setContentView(layoutId);
        inject(activity, activity.getWindow().getDecorView());
    }

    /**
     * Injects the holder's {@link InjectView} fields with {@code view.findViewById(id)}.
     *
     * @throws IllegalStateException if a view is missing or has a type the field can't hold
     */
    public static void doInjections(Object holder, View view) {
        if (holder == null) {
            throw new IllegalArgumentException("holder must not be null");
        }
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }
        inject(holder, view);
    }

    private static void inject(Object holder, View root) {
        for (Class<?> clazz = holder.getClass(); isInjectable(clazz); clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                InjectView injectView = field.getAnnotation(InjectView.class);
                if (injectView != null) {
                    injectField(holder, field, root.findViewById(injectView.value()), injectView.value());
                }
            }
        }
    }

    private static boolean isInjectable(Class<?> clazz) {
        if (clazz == null || clazz == Object.class) {
            return false;
        }
        String name = clazz.getName();
        return !name.startsWith("android.") && !name.startsWith("java.") && !name.startsWith("javax.");
    }

    private static void injectField(Object holder, Field field, View view, int id) {
        String fieldName = field.getDeclaringClass().getName() + "." + field.getName();
        String idText = "0x" + Integer.toHexString(id);
        if (view == null) {
            throw new IllegalStateException("Can't inject field " + fieldName + ": no view with id " + idText);
        }
        if (!field.getType().isInstance(view)) {
            throw new IllegalStateException("Can't inject field " + fieldName + ": view with id " + idText
                    + " is a " + view.getClass().getName() + ", not a " + field.getType().getName());
        }
        try {
            field.setAccessible(true);
            field.set(holder, view);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't inject field " + fieldName + " with view id " + idText, e);
        }
    }
}
