package com.solviria.reader.nativ.navigator

import org.jsoup.nodes.Element

/**
 * The CFI step of [body]'s child at the 1-based [domStep] among all its child nodes (text and
 * elements alike): 2n for its n-th element, the odd step after the elements before it for text.
 */
internal fun elementOnlyStepForMixedDomStep(body: Element, domStep: Int): Int {
    val nodes = body.childNodes()
    val elementsBefore = nodes.take((domStep - 1).coerceAtLeast(0)).count { it is Element }
    return if (nodes.getOrNull(domStep - 1) is Element) 2 * (elementsBefore + 1) else 2 * elementsBefore + 1
}
