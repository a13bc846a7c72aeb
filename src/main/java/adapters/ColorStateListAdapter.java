package adapters;

import android.content.res.ColorStateList;

/** A bound colour as the tint lists views take. */
public final class ColorStateListAdapter {

    private ColorStateListAdapter() {
    }

    public static ColorStateList toColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    public static ColorStateList toTintList(int color) {
        return ColorStateList.valueOf(color);
    }
}
