package provider;

/**
 * The factory the application registers with registry.ServiceRegistry. Nothing asks it for a
 * service yet.
 */
public class DefaultServiceFactory {
}
