package suspension;

/**
 * COROUTINE_SUSPENDED is the marker a step returns when it suspends instead of completing.
 */
public enum CoroutineSingletons {
    COROUTINE_SUSPENDED;

    public static Object getSuspendedMarker() {
        return COROUTINE_SUSPENDED;
    }
}
