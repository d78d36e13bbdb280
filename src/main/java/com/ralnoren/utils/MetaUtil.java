package com.ralnoren.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaUtil
{
    private static final Logger logger = LoggerFactory.getLogger(MetaUtil.class);

    /**
     * Runs chains separated by ";;", each of steps separated by "..", starting from target; each
     * step works on the result of the one before. "$name" reads a declared field, "~name" calls a
     * declared no-argument method (private ones too, on the class or a superclass), a bare "name"
     * calls a public no-argument method. A failing step ends its own chain only; nothing is thrown.
     */
    public static void runNestedMethodsSilently(Object target, String chains)
    {
        for (String chain : chains.split(";;")) {
            Object current = target;
            try {
                for (String step : chain.split("\\.\\.")) {
                    if (step.startsWith("$")) {
                        Field field = findMember(current.getClass(), step.substring(1), true);
                        current = field.get(current);
                    } else if (step.startsWith("~")) {
                        Method method = findMember(current.getClass(), step.substring(1), false);
                        current = method.invoke(current);
                    } else {
                        current = current.getClass().getMethod(step).invoke(current);
                    }
                }
            }
            catch (Exception e) {
                logger.debug("Chain {} stopped", chain, e);
            }
        }
    }

    // The field, or the no-argument method, of that name declared on type or a superclass.
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.reflect.AccessibleObject> T findMember(Class<?> type, String name, boolean field) throws NoSuchMethodException
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                T member = (T) (field ? c.getDeclaredField(name) : c.getDeclaredMethod(name));
                member.setAccessible(true);
                return member;
            }
            catch (NoSuchFieldException | NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
