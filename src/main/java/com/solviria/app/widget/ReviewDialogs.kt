/*
 * Two Activity extensions that build, show and return alert dialogs. The rating dialog closes as
 * soon as the user taps a star and passes that rating on. The feedback dialog passes trimmed text
 * only when its positive button is pressed.
 */
package com.solviria.app.widget

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.RatingBar
import com.readify.app.cn.R

/** Asks for a star rating; [onRated] gets the stars once the user picks them. */
fun Activity.showRatingDialog(onRated: (Float) -> Unit): AlertDialog {
    val bar = RatingBar(this).apply { numStars = 5; stepSize = 1f }
    val dialog = AlertDialog.Builder(this)
        .setTitle(R.string.str_rating_title)
        .setView(bar)
        .setNegativeButton(R.string.str_rating_later, null)
        .create()
    // fromUser skips rating changes made in code. The dialog is dismissed before onRated runs, so
    // the callback starts with the rating dialog already closed.
    bar.setOnRatingBarChangeListener { _, rating, fromUser ->
        if (fromUser) {
            dialog.dismiss()
            onRated(rating)
        }
    }
    dialog.show()
    return dialog
}

/** Asks what to improve; [onSubmit] gets the non-blank text. */
fun Activity.showFeedbackDialog(onSubmit: (String) -> Unit): AlertDialog {
    val input = EditText(this).apply { setHint(R.string.str_feedback_hint) }
    return AlertDialog.Builder(this)
        .setTitle(R.string.str_feedback_title)
        .setView(input)
        .setPositiveButton(R.string.str_feedback_submit) { _, _ ->
            val text = input.text.toString().trim()
            // Blank or whitespace-only input is dropped and onSubmit is not called, though the
            // dialog still closes.
            if (text.isNotEmpty()) onSubmit(text)
        }
        .setNegativeButton(R.string.str_rating_later, null)
        .show()
}
