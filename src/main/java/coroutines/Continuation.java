package coroutines;

/**
 * Marks the object that resumes a suspended step.
 */
public interface Continuation {
}
