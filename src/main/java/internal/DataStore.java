package internal;

/**
 * The runtime's data store; the runtime only creates it, nothing stores or reads in it yet.
 */
public final class DataStore {
}
