package core;

/**
 * The runtime's interceptors; the runtime only creates it, nothing adds or reads one yet.
 */
public final class Interceptors {
}
