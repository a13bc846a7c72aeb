/*
 * Fixed presets for how a book item looks in each status: cover opacity, title and author text
 * colors, and which status icon to show. Only the loading preset departs from the default look,
 * dimming the cover to 0.7 and greying both texts. Each preset sets at most one of the three icon
 * flags, so a view driven by one preset shows no more than one icon.
 */
package com.solviria.app.page.home.uistate

import com.readify.app.cn.R
import style.BackgroundStyle

/**
 * Subclasses are singleton objects, so a style can be compared by identity or matched exhaustively
 * in a when.
 */
sealed class BookStatusStyle(
  val coverAlpha: Float,
  val titleTextColor: BackgroundStyle,
  val authorTextColor: BackgroundStyle,
  val showLoadingIcon: Boolean,
  val showSuccessIcon: Boolean,
  val showErrorIcon: Boolean,
) {
  object DefaultStyle : BookStatusStyle(
    coverAlpha = 1F,
    titleTextColor = BackgroundStyle.ColorStyle(R.color.core_color_text_1), // 标题颜色
    authorTextColor = BackgroundStyle.ColorStyle(R.color.core_color_text_3), // 作者颜色
    showLoadingIcon = false,
    showSuccessIcon = false,
    showErrorIcon = false
  )

  object ErrorStyle : BookStatusStyle(
    coverAlpha = 1F,
    titleTextColor = BackgroundStyle.ColorStyle(R.color.core_color_text_1),
    authorTextColor = BackgroundStyle.ColorStyle(R.color.core_color_text_3),
    showLoadingIcon = false,
    showSuccessIcon = false,
    showErrorIcon = true
  )

  object LoadingStyle : BookStatusStyle(
    coverAlpha = 0.7F,
    titleTextColor = BackgroundStyle.ColorStyle(R.color.core_color_B7B8C2),
    authorTextColor = BackgroundStyle.ColorStyle(R.color.core_color_B7B8C2),
    showLoadingIcon = true,
    showSuccessIcon = false,
    showErrorIcon = false
  )


  object SuccessStyle : BookStatusStyle(
    coverAlpha = 1F,
    titleTextColor = BackgroundStyle.ColorStyle(R.color.core_color_text_1),
    authorTextColor = BackgroundStyle.ColorStyle(R.color.core_color_text_3),
    showLoadingIcon = false,
    showSuccessIcon = true,
    showErrorIcon = false
  )
}
