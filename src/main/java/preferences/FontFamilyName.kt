package preferences

/** The name of a font family as a navigator's font preference holds it. */
@JvmInline
value class FontFamilyName(val name: String)
