// Stand-in for the Readium toolkit's Asset (not served): an opened file with its format.
package org.readium.r2.shared.util.asset

import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.resource.Resource

sealed interface Asset {
    val format: Format
    fun close()
}

class ContainerAsset(override val format: Format, val container: Container) : Asset {
    override fun close() = container.close()
}

class ResourceAsset(override val format: Format, val resource: Resource) : Asset {
    override fun close() = resource.close()
}
