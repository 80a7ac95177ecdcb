package core;

/**
 * The single "no value" result.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
