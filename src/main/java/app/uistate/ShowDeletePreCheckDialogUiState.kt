package app.uistate

import com.solviria.app.reader.data.model.share.ShareBook
import dialog.TextValue

data class ShowDeletePreCheckDialogUiState(
    val shareBooks: List<ShareBook>,
    val normalBooks: List<ShareBook>,
    val warningString: TextValue? = null,
    val warningClickTipString: TextValue? = null,
    val actionAfterClickDeleteBtn: ((List<ShareBook>, Boolean) -> Unit)?
)
