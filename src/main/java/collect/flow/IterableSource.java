/*
 * Anything that can hand out an iterator, as IterableCollector.emit consumes.
 */
package collect.flow;

import java.util.Iterator;

public interface IterableSource {
    Iterator iterator();
}
