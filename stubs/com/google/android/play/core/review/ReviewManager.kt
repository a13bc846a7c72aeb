// Stand-in for Play's in-app review (com.google.android.play:review): this host has no Play Store,
// so a review flow is never available and requesting one fails.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

/** What a review flow would need; none is ever handed out here. */
class ReviewInfo private constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> =
        Task.forException(IllegalStateException("In-app review is unavailable: no Play Store"))

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> = Task.forResult(null)
}

object ReviewManagerFactory {
    @Suppress("UNUSED_PARAMETER")
    fun create(context: Context): ReviewManager = ReviewManager()
}
