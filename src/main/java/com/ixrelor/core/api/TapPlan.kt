package com.ixrelor.core.api

/**
 * 点击动作计划
 *
 * 描述点击操作的执行参数，支持单击和双击。
 *
 * @property firstPressMs 第一次点击按下时长（毫秒）
 * @property gapMs 两次点击之间的间隔（毫秒），单击时固定为 0
 * @property secondPressMs 第二次点击按下时长（毫秒），单击时固定为 null
 */
data class TapPlan(
    val firstPressMs: Int,
    val gapMs: Int = 0,
    val secondPressMs: Int? = null
) {
    /**
     * Invalid values throw IllegalArgumentException. gapMs may be nonzero only when secondPressMs
     * is set.
     */
    init {
        require(firstPressMs >= 0)
        require(gapMs >= 0)
        require(secondPressMs == null || secondPressMs >= 0)
        require(secondPressMs != null || gapMs == 0) { "单击不能指定两次点击的间隔" }
    }
}
