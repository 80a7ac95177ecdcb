/*
 * Holds one fixed, shared array of two integer positions, 4 and 11.
 */
package util;

public abstract class ValueConstants {

    public static final Integer[] adPositions = {
            4,
            11
    };

}
