package app.uistate

import android.content.Context
import android.util.Log
import com.readify.app.cn.R
import com.solviria.app.data.model.domain.serverconfig.Banner
import ao.LanguageHelper
import lh.BookCover
import logging.logError
import image.CoverImage

/**
 * Replaces every "{lang}" in imgUrl with langCode, e.g. "img/{lang}/a.png" with "en" gives
 * "img/en/a.png". If the replacement throws, the error is logged and the URL is returned
 * unchanged.
 */
fun localizeImgUrl(imgUrl: String, langCode: String): String {
    var tempImgUrl = imgUrl
    try {
        tempImgUrl = imgUrl.replace("{lang}", langCode)
    } catch (e: Exception) {
        logError("HomeBannerItemUiState", Log.getStackTraceString(e))
    }
    return tempImgUrl
}

/**
 * The language code is read from the context on every call, so banners mapped after a language
 * switch get the new URL. The same colour placeholder is used while loading and on error.
 */
fun Banner.toHomeBannerItemUiState(
    context: Context,
    onBannerClickAction: (HomeBannerItemUiState) -> Unit,
    onCloseClickAction: () -> Unit,
) = HomeBannerItemUiState(
    imageResData = BookCover(
        cover = CoverImage.CoverUrl(localizeImgUrl(this.imgUrl, LanguageHelper.getCurrentLanguageCode(context))),
        placeholder = CoverImage.CoverPlaceholder(R.color.core_color_card_page_bg_7),
        error = CoverImage.CoverPlaceholder(R.color.core_color_card_page_bg_7),
    ),
    link = this.link.orEmpty(),
    description = this.description.orEmpty(),
    onBannerClickAction = onBannerClickAction,
    onCloseClickAction = onCloseClickAction,
)
