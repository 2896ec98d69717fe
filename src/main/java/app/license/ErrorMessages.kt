/*
 * Turns exceptions and server message strings into Chinese text for the user. describeError
 * matches network failures in the exception message first and hands anything else to
 * translateMessage. translateMessage maps known phrases by substring and passes unknown text
 * through trimmed.
 */
package app.license

object ErrorMessages {
    fun describeError(error: Throwable): String {
        // A null message falls back to the exception's simple class name, so the checks below
        // always get a string.
        val raw = error.message ?: error.javaClass.simpleName
        return when {
            // Timeouts are tested before connection failures, and the first matching branch wins.
            raw.contains("SocketTimeoutException") || raw.contains("timed out") -> "连接服务器超时"
            raw.contains("failed to connect") -> "连接服务器失败"
            // The JVM's HttpURLConnection words a refused connection this way.
            raw.contains("ConnectException: Connection refused") -> "连接服务器失败"
            else -> translateMessage(raw).ifBlank { raw }
        }
    }

    fun translateMessage(message: String): String {
        val text = message.trim()
        return when {
            text.isBlank() -> ""
            text == "authorized" -> "已授权"
            text == "script start authorized" -> "允许启动脚本"
            // Branches run in order and the first substring match wins, so a message containing
            // two known phrases gets the earlier translation.
            text.contains("automatic trial active") -> "免费试用中，无需输入授权码"
            text.contains("automatic trial expired") -> "免费试用已到期，请输入授权码继续使用"
            text.contains("automatic trial is unavailable") -> "当前暂未开放自动试用，请联系管理员或输入授权码"
            text.contains("trial device key changed") -> "设备重装后密钥已变化，请联系管理员恢复绑定；试用时间不会重置"
            text.contains("device update public key does not match") -> "设备更新密钥与已绑定记录不一致，请联系客服处理"
            text.contains("device has no active license") -> "当前设备没有有效授权"
            text.contains("device token changed") -> "设备令牌已变化，请重新注册"
            text.contains("manual device rebind required") -> "设备凭证已丢失或不匹配，请联系管理员重新绑定"
            text.contains("database unavailable") -> "服务器数据库暂时不可用"
            text.contains("license not found") -> "授权码不存在"
            text.contains("license is recycled") -> "授权码已回收"
            text.contains("license is expired") -> "授权码已过期"
            text.contains("license is inactive") -> "授权码未启用"
            text.contains("license is disabled") -> "授权码已禁用"
            text.contains("license is unbound") -> "授权码已解绑"
            text.contains("device is disabled") -> "设备已被禁用"
            text.contains("shared license quota exhausted") -> "共享卡余额已用完"
            text.contains("HTTP 401") || text.contains("http=401") -> "接口未授权"
            // Only the 403 branch keeps the original text, appended after the translated prefix.
            text.contains("HTTP 403") || text.contains("http=403") -> "授权被拒绝：$text"
            else -> text
        }
    }

    /** Another name for [describeError]. */
    fun formatError(error: Throwable): String = describeError(error)

    /** Another name for [translateMessage]. */
    fun translate(message: String): String = translateMessage(message)
}
