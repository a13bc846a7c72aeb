package epub.cfi

/**
 * Spine 索引区间 —— 描述一个资源在 spine 阅读顺序中占据的范围。
 *
 * @property spineItemIndex spine 阅读顺序索引。
 * @property href 资源 href。
 * @property idref 资源 idref。
 * @property startChapterIndex 资源起始 chapter 全局索引。
 * @property endChapterIndex 资源结束 chapter 全局索引。
 */
data class SpineRange(
  val spineItemIndex: Int,
  val href: String,
  val idref: String,
  val startChapterIndex: Int,
  val endChapterIndex: Int,
)
