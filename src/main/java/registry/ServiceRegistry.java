/*
 * Keeps one DefaultServiceFactory in a static field shared by the whole process. setFactory
 * replaces it under the class lock, so the latest call wins.
 */
package registry;

import provider.DefaultServiceFactory;

/**
 * Holds the service factory the application installs at start-up.
 */
public final class ServiceRegistry {
    private static DefaultServiceFactory factory;

    public static synchronized void setFactory(DefaultServiceFactory serviceFactory) {
        factory = serviceFactory;
    }
}
