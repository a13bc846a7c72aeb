package reader.session

import com.solviria.app.reader.page.bean.JumpTriggerSource
import org.readium.r2.shared.publication.Locator

/**
 * The reader's jump-back mode: [jumpTarget] is the page the jump is measured from, [backTarget] the
 * page last reported since. Callers read it under several names (isJumping/enabled, target, source).
 */
class JumpBackState(
    val isJumpMode: Boolean = false,
    val jumpTarget: JumpTarget? = null,
    val backTarget: JumpTarget? = null,
    val triggerSource: JumpTriggerSource = JumpTriggerSource.OTHER,
    val returnLocator: Locator? = null,
    val recordedAtMillis: Long? = null,
) {
    /** A page of the book: its index among [totalPages] and its locator. */
    data class JumpTarget(val pageIndex: Int, val totalPages: Int, val locator: Locator?)

    val isJumping: Boolean get() = isJumpMode
    val enabled: Boolean get() = isJumpMode
    val target: JumpTarget? get() = jumpTarget
    val source: JumpTriggerSource get() = triggerSource

    /** Pages moved since the jump target (positive forwards). */
    val jumpToPositionDiff: Int
        get() = (backTarget?.pageIndex ?: 0) - (jumpTarget?.pageIndex ?: 0)
    val currentWithBackPositionDiff: Int get() = jumpToPositionDiff
    val backWithJumpToPositionDiff: Int get() = jumpToPositionDiff

    fun copy(
        isJumpMode: Boolean = this.isJumpMode,
        jumpTarget: JumpTarget? = this.jumpTarget,
        backTarget: JumpTarget? = this.backTarget,
        triggerSource: JumpTriggerSource = this.triggerSource,
        returnLocator: Locator? = this.returnLocator,
        recordedAtMillis: Long? = this.recordedAtMillis,
        isJumping: Boolean = isJumpMode,
        enabled: Boolean = isJumping,
        target: JumpTarget? = jumpTarget,
        source: JumpTriggerSource = triggerSource,
        returnTriggerSource: JumpTriggerSource = source,
        jumpTriggerSource: JumpTriggerSource = returnTriggerSource,
    ): JumpBackState =
        JumpBackState(enabled, target, backTarget, jumpTriggerSource, returnLocator, recordedAtMillis)

    override fun toString(): String =
        "JumpBackState(isJumpMode=$isJumpMode, jumpTarget=$jumpTarget, backTarget=$backTarget, triggerSource=$triggerSource)"
}
