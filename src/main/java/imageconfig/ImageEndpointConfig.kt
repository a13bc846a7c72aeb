package imageconfig

import com.solviria.app.data.manager.DomainManager

/** Where the reader loads book images from: the app's service address. */
data class ImageEndpointConfig(val imageUrl: String) {
    companion object {
        fun get(): ImageEndpointConfig = ImageEndpointConfig(DomainManager.getBaseUrl())
    }
}
