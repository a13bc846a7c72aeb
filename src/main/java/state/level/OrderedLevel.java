/*
 * Closed set of levels with a comparison and a one-step advance. Each rank from 0 to 10 has one
 * constant, with flagged set on odd ranks, plus a flagged second rank 10. LEVELS holds them so
 * index equals rank, except index 11, which holds LEVEL_10_FLAGGED.
 */
package state.level;

/**
 * 有序等级，按 {@link #rank} 比较大小。
 */
public class OrderedLevel {
    /**
     * 等级值。
     */
    public final int rank;

    /**
     * 等级标识。
     */
    public final boolean flagged;

    public static final OrderedLevel LEVEL_0 = new OrderedLevel(0, false);
    public static final OrderedLevel LEVEL_1 = new OrderedLevel(1, true);
    public static final OrderedLevel LEVEL_2 = new OrderedLevel(2, false);
    public static final OrderedLevel LEVEL_3 = new OrderedLevel(3, true);
    public static final OrderedLevel LEVEL_4 = new OrderedLevel(4, false);
    public static final OrderedLevel LEVEL_5 = new OrderedLevel(5, true);
    public static final OrderedLevel LEVEL_6 = new OrderedLevel(6, false);
    public static final OrderedLevel LEVEL_7 = new OrderedLevel(7, true);
    public static final OrderedLevel LEVEL_8 = new OrderedLevel(8, false);
    public static final OrderedLevel LEVEL_9 = new OrderedLevel(9, true);
    public static final OrderedLevel LEVEL_10 = new OrderedLevel(10, false);
    public static final OrderedLevel LEVEL_10_FLAGGED = new OrderedLevel(10, true);

    public static final OrderedLevel[] LEVELS = new OrderedLevel[]{
            LEVEL_0,
            LEVEL_1,
            LEVEL_2,
            LEVEL_3,
            LEVEL_4,
            LEVEL_5,
            LEVEL_6,
            LEVEL_7,
            LEVEL_8,
            LEVEL_9,
            LEVEL_10,
            LEVEL_10_FLAGGED,
    };

    private OrderedLevel(int rank, boolean flagged) {
        this.rank = rank;
        this.flagged = flagged;
    }

    /**
     * A lower rank always counts; an equal rank counts only if this is unflagged or is LEVEL_9.
     * For example LEVEL_3.isAtMost(LEVEL_3) is false, while LEVEL_4 and LEVEL_9 are each at most
     * themselves. A null other throws.
     */
    public boolean isAtMost(OrderedLevel other) {
        if (rank < other.rank) {
            return true;
        } else {
            return (!flagged || LEVEL_9 == this) && rank == other.rank;
        }
    }

    /**
     * Flagged levels are terminal and return themselves; an unflagged one moves to the next index.
     * LEVEL_2 gives LEVEL_3, which then stays put, and LEVEL_10 gives LEVELS[11],
     * LEVEL_10_FLAGGED, which also stays.
     */
    public OrderedLevel next() {
        if (flagged) {
            return this;
        }
        return LEVELS[rank + 1];
    }
}
