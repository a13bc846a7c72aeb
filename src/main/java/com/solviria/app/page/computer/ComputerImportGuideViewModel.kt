package com.solviria.app.page.computer

import com.solviria.app.core.base.viewmodel.BaseViewModel

/** The computer-import guide only shows its steps. */
class ComputerImportGuideViewModel : BaseViewModel()
