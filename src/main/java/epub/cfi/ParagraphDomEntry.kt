package epub.cfi

/**
 * 单个段在源 XHTML DOM 树内的身份 + 段内字符偏移映射。
 *
 * 身份：由 [domStepSequence] + [paragraphStartPosInChapter] 共同确定（见 equals / hashCode）。
 *
 * CFI 输出：[cfiStepSequence] 是该段用于 CFI 的步序列，未指定时与 [domStepSequence] 相同。
 *
 * 偏移映射：段内文本节点按出现顺序排列，每个文本节点对应一份 [perTextNodeSubSteps] 子步序列；
 * [renderedOffsetBySourceOffset] 为源字符偏移到渲染偏移的映射。
 */
class ParagraphDomEntry(
  /** 段在 DOM 中的步序列，身份键之一。 */
  val domStepSequence: IntArray,
  /** 用于 CFI 的步序列，默认与 [domStepSequence] 相同。 */
  val cfiStepSequence: IntArray = domStepSequence,
  /** 段包含的每个文本节点对应一份子步序列。 */
  val perTextNodeSubSteps: Array<IntArray>,
  /** 段内源字符偏移。 */
  private val sourceCharOffset: IntArray,
  /** 段在本章内的起始字符位置。 */
  val paragraphStartPosInChapter: Int,
  /** 源字符偏移到渲染偏移的映射，默认为空。 */
  val renderedOffsetBySourceOffset:
    Array<IntArray> =
    emptyArray(),
) {
  // 仅以 domStepSequence + paragraphStartPosInChapter 判等，不比较 perTextNodeSubSteps / sourceCharOffset。
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ParagraphDomEntry) return false
    // Arrays compare by reference by default, so contentEquals compares the steps by value. The
    // arrays must stay unchanged while an entry is a hash key.
    return domStepSequence.contentEquals(other.domStepSequence) &&
      paragraphStartPosInChapter ==
      other.paragraphStartPosInChapter
  }

  /**
   * Uses the same fields as equals. For example, steps [2,4] hash to 1027, and with start 10 the
   * result is 31*1027+10 = 31847.
   */
  override fun hashCode(): Int {
    var result = domStepSequence.contentHashCode()
    result = 31 * result + paragraphStartPosInChapter
    return result
  }

  override fun toString(): String = "ParagraphDomEntry(domStepSequence=${domStepSequence.contentToString()}, " +
    "cfiStepSequence=${cfiStepSequence.contentToString()}, " +
    "perTextNodeSubSteps=${perTextNodeSubSteps.contentToString()}, " +
    "sourceCharOffset=${sourceCharOffset.contentToString()}, " +
    "paragraphStartPosInChapter=$paragraphStartPosInChapter, " +
    "renderedOffsetBySourceOffset=${renderedOffsetBySourceOffset.contentToString()})"
}
