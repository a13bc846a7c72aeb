package homestate

import android.content.Context
import app.uistate.HomeBannerItemUiState
import app.uistate.toHomeBannerItemUiState
import com.solviria.app.data.model.domain.serverconfig.Banner

/** The home banner's item state; the name HomeViewModel imports. */
fun Banner.toBannerUiState(
    context: Context,
    onBannerClickAction: (HomeBannerItemUiState) -> Unit,
    onCloseClickAction: () -> Unit,
): HomeBannerItemUiState = toHomeBannerItemUiState(context, onBannerClickAction, onCloseClickAction)
