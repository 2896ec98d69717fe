package com.ixrelor.core.api

/**
 * 脚本持久化与配置能力注入接口
 */
interface ScriptConfigPolicy {
    /**
     * 将持久化键转换为逻辑字段标识
     */
    fun fieldId(storageKey: String): String

    /**
     * 解析持久化文本为配置目录。
     *
     * @param source 持久化文本。
     */
    fun parse(source: String): ConfigCatalog
}
