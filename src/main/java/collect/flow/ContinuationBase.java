package collect.flow;

import kotlin.coroutines.Continuation;

/**
 * Base of the collectors that are themselves the continuation handed to a suspending step.
 */
public abstract class ContinuationBase implements Continuation {
}
