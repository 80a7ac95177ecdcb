/*
 * Abstract class adding no members of its own to ContinuationBase.
 */
package collect.flow;

public abstract class CollectorBase extends ContinuationBase {
}
