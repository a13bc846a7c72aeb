package com.solviria.app.page.computer

import android.content.Context
import android.content.Intent
import com.solviria.app.core.component.WebImportService

/** Web import through the computer import guide; the kind of file asked for rides along. */
class ComputerImportService : WebImportService {
    override fun startImport(context: Context, type: WebImportService.ImportType) {
        context.startActivity(
            Intent(context, ComputerImportGuideActivity::class.java)
                .putExtra(EXTRA_IMPORT_TYPE, type.name)
                .addFlags(if (context is android.app.Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    companion object {
        const val EXTRA_IMPORT_TYPE = "import_type"
    }
}
