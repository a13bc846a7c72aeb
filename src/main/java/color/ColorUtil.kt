package color

object ColorUtil {
    /** The ARGB value of a colour given as a packed int (0xAARRGGBB). */
    fun resolve(argb: Int): Int = argb
}
