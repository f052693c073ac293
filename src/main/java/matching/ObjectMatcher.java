/*
 * Tests an input against a match value and exposes an execution context.
 */
package matching;

public interface ObjectMatcher<R> {

  boolean matches(Object input, Object matchValue);

  ExecutionContext getContext();
}
