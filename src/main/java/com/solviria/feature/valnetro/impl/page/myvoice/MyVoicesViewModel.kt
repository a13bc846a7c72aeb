package com.solviria.feature.valnetro.impl.page.myvoice

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepositoryApi
import kotlinx.coroutines.flow.StateFlow

/** "My voices": the user's cloned voices, fetched anew when the page opens. */
class MyVoicesViewModel(repository: ValneTroRepositoryApi) : BaseViewModel() {
    val voices: StateFlow<List<CloneVoice>> = repository.getCloneVoices()

    init {
        repository.fetchCloneVoices()
    }
}
