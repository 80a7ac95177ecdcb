/*
 * Base for collectors that walk an IterableSource. emit takes the source's iterator and hands it,
 * with the continuation, to the subclass's collectIterator. emitValue and collectIterator are both
 * left to subclasses.
 */
package collect.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.Iterator;

public abstract class IterableCollector {
    // Hands the suspension marker back when collecting suspends, otherwise the unit result
    public final Object emit(IterableSource source, Continuation continuation) {
        Object result = collectIterator(source.iterator(), continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    public abstract Object emitValue(Object value, Continuation continuation);

    public abstract Object collectIterator(Iterator iterator, Continuation continuation);
}
