package iterators;

import java.util.Collections;
import java.util.Iterator;

/**
 * Shared iterators that hold nothing.
 */
public abstract class EmptyIterators {
    public static final Iterator ITERATOR = Collections.emptyIterator();
}
