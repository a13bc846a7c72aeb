/*
 * Forwards each animation frame's interpolated time to the fragment as transition progress, along
 * with whether the fragment is currently not resumed.
 */
package screen.transition

import android.view.animation.Animation
import android.view.animation.Transformation
import com.swmansion.rnscreens.ScreenFragment

class ScreenFragmentAnimation(private val fragment: ScreenFragment) : Animation() {
  override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
    super.applyTransformation(interpolatedTime, t)

    fragment.dispatchTransitionProgressEvent(interpolatedTime, !fragment.isResumed)
  }
}
