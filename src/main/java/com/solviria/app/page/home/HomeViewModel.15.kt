package com.solviria.app.page.home

import com.solviria.app.core.base.viewmodel.BaseViewModel

class HomeViewModel : BaseViewModel() {
    private sealed class HomeBanner {
        /**
         * Book ids are Strings, while Group ids are Ints.
         */
        data class Book(val bookId: String) : HomeBanner()
        data class Group(val groupId: Int) : HomeBanner()
    }

    private enum class BathShareResult(val displayName: String) {
        Succeed("succeed"),
        PartSucceed("partSucceed"),
        Restricted("Restricted"),
        UploadFailed("uploadFailed"),
        Canceled("canceled");

        /**
         * Prints displayName rather than the constant name, so Succeed becomes "succeed".
         */
        override fun toString(): String {
            return displayName
        }
    }

    companion object
}
