/*
 * Models the stages of loading or importing a book as a sealed hierarchy. Each state carries a
 * private numeric code that surfaces only through toString, for example Idle(stateCode=0).
 */
package com.solviria.app.reader

sealed class ReaderState(private val stateCode: Int) {

    override fun toString(): String = "${this::class.simpleName}(stateCode=$stateCode)"

    companion object

    /**
     * 空闲状态
     */
    object Idle : ReaderState(0)

    /**
     * 开始加载
     */
    object Starting : ReaderState(1)

    /**
     * 初始化阶段
     */
    object Initial : ReaderState(2)

    /**
     * 加载失败
     */
    data class Failed(val msg: String) : ReaderState(3)

    /**
     * 停止
     */
    object Stopped : ReaderState(4)

    /**
     * 加载成功
     */
    object Finished : ReaderState(5)

    /** Queued behind another import. */
    object Waiting : ReaderState(6)
}
