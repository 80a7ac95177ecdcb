/*
 * Singleton IterableSource with no elements; every iterator call returns Kotlin's shared
 * EmptyIterator.
 */
package collect.flow;

import kotlin.collections.EmptyIterator;

import java.util.Iterator;

final class EmptyIterable implements IterableSource {
    public static final EmptyIterable INSTANCE = new EmptyIterable();

    private EmptyIterable() {
    }

    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
