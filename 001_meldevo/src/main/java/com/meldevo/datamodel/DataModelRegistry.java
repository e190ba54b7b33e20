/*
 * Keeps one shared instance per class in a static thread-safe map, so any code can register a data
 * model and later fetch it by class; registering again under a class replaces the earlier
 * instance.
 */
package com.meldevo.datamodel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class serves as a static registry for Data Models, keyed by class.
 */
public class DataModelRegistry
{
    private static ConcurrentHashMap<Class<?>, Object> theDataModels = new
 ConcurrentHashMap<Class<?>, Object>();

    public static void addDataModel(Object aModelInstance)
    {
        // Keys by the runtime class, so a lookup by an interface type finds this instance only if
        // it was added through the two-argument form.
        theDataModels.put(aModelInstance.getClass(), aModelInstance);
    }

    public static void addDataModel(Class<?> aClass, Object aModelInstance)
    {
        theDataModels.put(aClass, aModelInstance);
    }

    public static boolean containsClass(Class<?> aClass)
    {
        return theDataModels.containsKey(aClass);
    }

    @SuppressWarnings("unchecked")
    public static <E> E getDataModel(Class<E> aClass)
    {
        // Returns null when nothing is registered for the class.
        return (E) theDataModels.get(aClass);
    }

    public static void clearDataModels()
    {
        theDataModels.clear();
    }
}
