/*
 * Holds the read-aloud speed panel's views as public final fields so page code can reach them
 * without lookups. The class is abstract and its constructor protected, so a subclass finds each
 * view and passes it in, together with the binding component, the root and the count of observed
 * fields. Nothing here reads or sets a value, so the speed ruler and the preset labels are driven
 * by whoever holds the binding.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.reader.widget.ScaleRuleView;

/** Views of the read-aloud speed panel: the speed label, the speed ruler and five preset speeds. */
public abstract class SpeedSettingBaseBinding extends ViewDataBinding {

    @NonNull
    public final ShapeableImageView imgSlideClose;
    @NonNull
    public final LinearLayout llDefaultValue;
    @NonNull
    public final LinearLayout llReadingSpeed;
    @NonNull
    public final ScaleRuleView speedBarTts;
    @NonNull
    public final AppCompatTextView tvSpeedX;
    @NonNull
    public final AppCompatTextView tvSpeed10;
    @NonNull
    public final AppCompatTextView tvSpeed12;
    @NonNull
    public final AppCompatTextView tvSpeed15;
    @NonNull
    public final AppCompatTextView tvSpeed20;
    @NonNull
    public final AppCompatTextView tvSpeed30;

    protected SpeedSettingBaseBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
            , ShapeableImageView imgSlideClose, LinearLayout llDefaultValue, LinearLayout llReadingSpeed
            , ScaleRuleView speedBarTts, AppCompatTextView tvSpeedX, AppCompatTextView tvSpeed10
            , AppCompatTextView tvSpeed12, AppCompatTextView tvSpeed15, AppCompatTextView tvSpeed20
            , AppCompatTextView tvSpeed30) {
        // The base class gets the root and the observed-field count before any field is set, and
        // the ten views are then stored exactly as passed, with no check of their own.
        super(bindingComponent, root, localFieldCount);
        this.imgSlideClose = imgSlideClose;
        this.llDefaultValue = llDefaultValue;
        this.llReadingSpeed = llReadingSpeed;
        this.speedBarTts = speedBarTts;
        this.tvSpeedX = tvSpeedX;
        this.tvSpeed10 = tvSpeed10;
        this.tvSpeed12 = tvSpeed12;
        this.tvSpeed15 = tvSpeed15;
        this.tvSpeed20 = tvSpeed20;
        this.tvSpeed30 = tvSpeed30;
    }
}
