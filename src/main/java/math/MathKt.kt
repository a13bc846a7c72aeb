/*
 * Sign and rounding extensions; every rounding one rejects NaN through require, which throws
 * IllegalArgumentException.
 */
package math

inline fun Long.sign(): Int {
  return java.lang.Long.signum(this)
}

inline fun Double.roundToInt(): Int {
  require(!this.isNaN()) { "Cannot round NaN value." }
  return when {
    // Clamp before rounding so 3e9 gives Int.MAX_VALUE rather than a wrapped toInt of the rounded
    // Long.
    this > Int.MAX_VALUE -> Int.MAX_VALUE
    this < Int.MIN_VALUE -> Int.MIN_VALUE
    else -> Math.round(this).toInt()
  }
}

inline fun Float.roundToInt(): Int {
  require(!this.isNaN()) { "Cannot round NaN value." }
  return Math.round(this)
}

inline fun Double.roundToLong(): Long {
  require(!this.isNaN()) { "Cannot round NaN value." }
  return Math.round(this)
}

inline fun Float.roundToLong(): Long {
  return this.toDouble().roundToLong()
}
