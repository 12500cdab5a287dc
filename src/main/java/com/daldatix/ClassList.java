package com.daldatix;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.ReflectionsException;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.reflections.vfs.Vfs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Helper class to find all sub-classes of a supertype loaded in the current class loader.
 */
public class ClassList {
    private static final Logger logger = LoggerFactory.getLogger(ClassList.class);

    /***
     * Gets all classes that extend the requested class and are defined in the requested package
     * while excluding the ones that are abstract.
     * @param packageName The package to filter the classes by.
     * @param superType The class type to check for inheritance.
     * @return A set of classes that fulfill the requirements or empty set if no classes can be found.
     * @throws ClassNotFoundException
     */
    public static <T> Set<Class<? extends T>> findClasses(String packageName, Class<T> superType) throws ClassNotFoundException {
        return findClasses(packageName, superType, true);
    }

    /***
     * Gets all classes that extend the requested class
     * while excluding the ones that are abstract.
     * @param superType The class type to check for inheritance.
     * @return A set of classes that fulfill the requirements or empty set if no classes can be found.
     * @throws ClassNotFoundException
     */
    public static <T> Set<Class<? extends T>> findClasses(Class<T> superType) throws ClassNotFoundException {
        // An empty package name scans every URL on the classpath with no package filter.
        return findClasses("", superType, true);
    }

    /***
     * Gets all classes that extend the requested class and are defined in the requested package.
     * @param packageName The package to filter the classes by.
     * @param superType The class type to check for inheritance.
     * @param excludeNonConcreteClasses Whether to exclude abstract and interface classes.
     * @return A set of classes that fulfill the requirements or empty set if no classes can be found.
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<Class<? extends T>> findClasses(String packageName, Class<T> superType, final boolean excludeNonConcreteClasses) throws ClassNotFoundException {
        try {
            ConfigurationBuilder configurationBuilder = initialize(packageName);
            Reflections reflections = new Reflections(configurationBuilder);
            Set<Class<? extends T>> subTypesOf = reflections.getSubTypesOf(superType);
            // Classes from outside the package and its subpackages (java.lang.RuntimeException, or
            // com.daldatix.logging for com.daldatix.log, say) are dropped.
            subTypesOf.removeIf(c -> !packageName.isEmpty() && !c.getName().startsWith(packageName + "."));

            if (excludeNonConcreteClasses) {
                // Sets.filter returns a live filtered view over the scanned set rather than a new
                // copy.
                subTypesOf = Sets.filter(subTypesOf, new Predicate<Class<? extends T>>() {
                    @Override
                    public boolean apply(Class<? extends T> input) {
                        return !Modifier.isAbstract(input.getModifiers()) && !Modifier.isInterface(input.getModifiers());
                    }
                });
            }

            return subTypesOf;
        } catch (ReflectionsException e) {
            logger.error("Failed to find classes of type " + superType.getName() + ". Error message: " + e.getMessage());
            return Collections.emptySet();
        }
    }

    /**
     * Builds a scan configuration over the context and static class loaders, optionally limited to
     * inputs whose names start with the package prefix.
     */
    private static ConfigurationBuilder initialize(String packageName) {
        List<ClassLoader> classLoadersList = new LinkedList<>();
        classLoadersList.add(ClasspathHelper.contextClassLoader());
        classLoadersList.add(ClasspathHelper.staticClassLoader());

        Set<URL> urls = new HashSet<>();
        // On Java 9+ the application class loader is no URLClassLoader and gives no URLs, so the
        // java.class.path entries are added too.
        Set<URL> candidates = new HashSet<>(ClasspathHelper.forClassLoader(classLoadersList.toArray(new ClassLoader[classLoadersList.size()])));
        candidates.addAll(ClasspathHelper.forJavaClassPath());
        // URLs from both class loaders go into a set, so a location seen by both loaders is
        // scanned only once.
        for(URL u: candidates) {
            for(Vfs.UrlType urlType: Vfs.getDefaultUrlTypes()) {
                try {
                    // Native libraries, zip archives and .war files are never scanned; the first
                    // matching Vfs URL type is enough to keep a URL, so the inner loop stops
                    // there.
                    if (!u.getPath().endsWith("jnilib") && !u.getPath().endsWith("zip") && !u.getFile().endsWith(".war") && urlType.matches(u)) {
                        urls.add(u);
                        break;
                    }
                } catch (Exception e) {
                    // nothing to do, if some URL fails we just ignore it
                }
            }
        }

        // An empty package name means no input filter, so the whole classpath is scanned.
        if (packageName.isEmpty()) {
            return new ConfigurationBuilder()
                    .setScanners(new SubTypesScanner(false /* don't exclude Object.class */), new ResourcesScanner())
                    .setUrls(urls);
        } else {
            return new ConfigurationBuilder()
                    .setScanners(new SubTypesScanner(false /* don't exclude Object.class */), new ResourcesScanner())
                    .setUrls(urls)
                    .filterInputsBy(new FilterBuilder().include(FilterBuilder.prefix(packageName)));
        }
    }

    /**
     * Returns every scanned type under the package prefix, abstract types and interfaces included;
     * unlike the other overloads, a ReflectionsException is not caught here.
     */
    public static <T> Set<Class<?>> findClasses(String packageName) {
        ConfigurationBuilder configurationBuilder = initialize(packageName);
        Reflections reflections = new Reflections(configurationBuilder);
        // This only works because the SubTypesScanner is built with false; otherwise subtypes of
        // Object would not be recorded and the result would be empty.
        return reflections.getSubTypesOf(Object.class);
    }
}
