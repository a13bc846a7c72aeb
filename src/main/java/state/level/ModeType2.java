/*
 * Fixed set of mode constants, each carrying a code and active and legacy flags. MODES lists them
 * in order, so MODES[i].code equals i for indexes 0 to 4, and the protected constructor leaves
 * room for subclasses.
 */
package state.level;

public class ModeType2 {
    public final int code;

    public final boolean active;
    public final boolean legacy;

    public static final ModeType2 MODE_0 = new ModeType2(0, true, false);
    @Deprecated
    public static final ModeType2 MODE_1 = new ModeType2(1, true, true);
    /**
     * The only constant whose active flag is false.
     */
    public static final ModeType2 MODE_2 = new ModeType2(2, false, false);
    public static final ModeType2 MODE_3 = new ModeType2(3, true, false);
    public static final ModeType2 MODE_4 = new ModeType2(4, true, false);

    public static final ModeType2[] MODES = {
            MODE_0,
            MODE_1,
            MODE_2,
            MODE_3,
            MODE_4
    };

    protected ModeType2(int code, boolean active, boolean legacy) {
        this.code = code;
        this.active = active;
        this.legacy = legacy;
    }
}
