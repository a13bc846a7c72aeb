package protection

/** A scheme that protects a publication's content (LCP), which the publication opener can unlock. */
interface ContentProtection {
    /** The scheme's name, as its protected publications declare it. */
    val schemeName: String
}
