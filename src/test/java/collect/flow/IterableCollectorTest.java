package collect.flow;

import static org.junit.Assert.*;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.Iterator;

import org.junit.Test;

public class IterableCollectorTest {

    /** Collects by returning whatever it is told, having seen whether the iterator was empty. */
    private static final class Collector extends IterableCollector {
        final Object answer;
        boolean sawItems = true;

        Collector(Object answer) {
            this.answer = answer;
        }

        @Override
        public Object emitValue(Object value, Continuation continuation) {
            return answer;
        }

        @Override
        public Object collectIterator(Iterator iterator, Continuation continuation) {
            sawItems = iterator.hasNext();
            return answer;
        }
    }

    @Test
    public void emitPassesTheSuspensionMarkerAndOtherwiseUnit() {
        Object marker = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        Collector suspending = new Collector(marker);
        assertSame(marker, suspending.emit(EmptyIterable.INSTANCE, null));
        assertFalse(suspending.sawItems);
        assertSame(Unit.INSTANCE, new Collector("done").emit(EmptyIterable.INSTANCE, null));
        assertSame(Unit.INSTANCE, new Collector(null).emit(EmptyIterable.INSTANCE, null));
    }
}
