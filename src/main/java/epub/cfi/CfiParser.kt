/*
 * Splits an epubcfi(...) string at its first '!' into a package path and a partial CFI, or returns
 * an empty map when the string does not fit.
 */
package epub.cfi

/**
 * CFI 字符串解析工具：把完整 CFI 拆成 packagePath + partialCfi 两段；格式不符时返回空 Map。
 */
internal fun parseFullCfi(fullCfi: String): Map<String, Any> {
  if (!fullCfi.startsWith("epubcfi(") || !fullCfi.endsWith(")")) return emptyMap()
  val cfiContent = fullCfi.substringAfter("epubcfi(").substringBeforeLast(")")
  val exclamationIndex = cfiContent.indexOf('!')
  // An index of -1 means there is no '!', and 0 or the last position means one half would be
  // empty.
  if (exclamationIndex <= 0 || exclamationIndex == cfiContent.length - 1) return emptyMap()
  return mapOf(
    "packagePath" to cfiContent.substring(0, exclamationIndex),
    "partialCfi" to cfiContent.substring(exclamationIndex + 1),
  )
}
