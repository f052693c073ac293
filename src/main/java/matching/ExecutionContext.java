package matching;

/**
 * The context an ObjectMatcher compares within; ObjectMatcher.getContext() returns it.
 */
public interface ExecutionContext {
}
