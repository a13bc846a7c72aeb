/*
 * Process-wide on/off switch held in one static flag, false until setEnabled is called.
 */
package config.flags;

public abstract class FeatureToggle {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        FeatureToggle.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
