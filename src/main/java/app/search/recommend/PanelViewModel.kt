package app.search.recommend

import com.solviria.app.core.base.viewmodel.BaseViewModel

/** The view model of a keyboard-aware list panel (KeyboardPanelBinding's variable). */
abstract class PanelViewModel : BaseViewModel()
