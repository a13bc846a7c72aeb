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

/** The dialog as the home view model names it: the shared and not-shared books and the two warning lines. */
fun ShowDeletePreCheckDialogUiState(
    sharedBooks: List<ShareBook>,
    notSharedBooks: List<ShareBook>,
    mainTitle: TextValue?,
    subTitle: TextValue?,
    onDelete: (List<ShareBook>, Boolean) -> Unit,
): ShowDeletePreCheckDialogUiState =
    ShowDeletePreCheckDialogUiState(sharedBooks, notSharedBooks, mainTitle, subTitle, actionAfterClickDeleteBtn = onDelete)
