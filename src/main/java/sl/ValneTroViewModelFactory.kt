package sl

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepositoryApi

/**
 * Builds the clone pages' view models through their one constructor, handing each parameter the
 * app context, the clone repository or the page's [extra], whichever fits its type.
 */
class ValneTroViewModelFactory(
    private val extra: Any?,
    private val appContext: Context,
    private val repository: ValneTroRepositoryApi,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val constructor = modelClass.constructors.single()
        val args = constructor.parameterTypes.map { type ->
            when {
                type == Context::class.java -> appContext
                type.isInstance(repository) -> repository
                extra != null && type.isInstance(extra) -> extra
                else -> throw IllegalArgumentException("${modelClass.simpleName} needs a ${type.name}")
            }
        }
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args.toTypedArray()) as T
    }
}
