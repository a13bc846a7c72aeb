package com.solviria.app.data.repository.book.handler.progress

/**
 * 阅读进度缓存。
 *
 * @property bookId 书 ID
 * @property locatorJsonString progress 的完整 JSON 串
 * @property lastReadAt 最后阅读时间
 */
data class ReadingProgress(
    val bookId: String,
    val locatorJsonString: String,
    val lastReadAt: Long,
)
