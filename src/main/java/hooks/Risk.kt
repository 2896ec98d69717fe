package hooks

/**
 * 风险事实：由风险类型和证据组成。
 * 该类型只传递事实，不在此处判断业务启动是否应被阻止。
 */
data class Risk(
    val type: String,
    val evidence: String,
)
