package com.ixrelor.core.api

/**
 * 精确滑动计划
 *
 * @property samples 采样点列表
 */
data class PreciseSwipePlan(
    val samples: List<Sample>
) {
    /**
     * 采样点动作类型
     *
     * 定义触摸事件序列：按下 -> 移动 -> 保持 -> 抬起
     */
    enum class Action {
        DOWN,  // 按下点
        MOVE,  // 移动点
        HOLD,  // 保持位置
        UP     // 抬起点
    }

    /**
     * 采样点数据
     *
     * @property action 动作类型
     * @property x X 坐标
     * @property y Y 坐标
     * @property timeMs 时间（毫秒）
     * @property waitForFinish 是否等待完成
     * @property intervalMs 间隔时间（毫秒）
     */
    data class Sample(
        val action: Action,
        val x: Float,
        val y: Float,
        val timeMs: Int,
        val waitForFinish: Boolean = false,
        val intervalMs: Int = 0
    )

    /**
     * 预计执行时长（毫秒）：HOLD 点的时间累加，其余点取最大时间。
     */
    fun durationBudgetMs(): Long {
        /**
         * Example: DOWN 0, MOVE 120, HOLD 300, UP 350 gives max(0,120)=120, then 120+300=420, then
         * max(420,350)=420. Empty samples give 0.
         */
        return samples.fold(0L) { acc, sample ->
            if (sample.action == Action.HOLD) acc + sample.timeMs.toLong()
            else maxOf(acc, sample.timeMs.toLong())
        }
    }
}
