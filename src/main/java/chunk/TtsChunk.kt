package chunk

import org.readium.r2.shared.publication.Locator

/** A piece of upcoming text for read-aloud, with where it starts in the book. */
data class TtsChunk(val id: String, val text: String, val locator: Locator)
