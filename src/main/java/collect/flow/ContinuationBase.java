package collect.flow;

import coroutines.Continuation;

/**
 * Base of the collectors that are themselves the continuation handed to a suspending step.
 */
public abstract class ContinuationBase implements Continuation {
}
