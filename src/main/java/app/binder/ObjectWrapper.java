package app.binder;

import java.lang.reflect.Field;

import app.binder.a_2;
import y2.l_2;

/**
 * Holds a value that unwrap hands back directly, with no reflection.
 */
public final class ObjectWrapper<T> extends a_2.a_3 {
    public final T value;

    public ObjectWrapper(T value) {
        this.value = value;
    }

    /**
     * Every failure to read the value ends in an IllegalArgumentException.
     */
    public static <T> T unwrap(a_2 wrapper) {
        if (wrapper instanceof ObjectWrapper) {
            return (T) ((ObjectWrapper) wrapper).value;
        }
        // Otherwise reads the single non-synthetic field of the binder object
        g3.b_2 binder = (g3.b_2) wrapper;
        Field[] declaredFields = binder.getClass().getDeclaredFields();
        int count = 0;
        Field field = null;
        for (Field declaredField : declaredFields) {
            if (!declaredField.isSynthetic()) {
                count++;
                field = declaredField;
            }
        }

        // Exactly one non-synthetic field is required. The message reports the total count,
        // synthetic fields included.
        if (count != 1) {
            int length = declaredFields.length;
            throw new IllegalArgumentException(new StringBuilder(64).append("Unexpected number of IObjectWrapper declared fields: ").append(length).toString());
        }

        l_2.b(field);
        // A field that is already accessible is rejected before setAccessible opens it.
        if (field.isAccessible()) {
            throw new IllegalArgumentException("IObjectWrapper declared field not private!");
        }

        field.setAccessible(true);

        try {
            return (T) field.get(binder);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("Binder object is null.", e);
        } catch (IllegalAccessException e2) {
            throw new IllegalArgumentException("Could not access the field in remoteBinder.", e2);
        }
    }
}
