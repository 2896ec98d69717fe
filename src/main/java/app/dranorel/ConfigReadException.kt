/*
 * IllegalStateException whose message gives the reason, then the config path on a new line.
 */
package app.dranorel

class ConfigReadException(configPath: String, reason: String, cause: Exception) : IllegalStateException("运行配置读取失败：" + reason + "\n" + configPath, cause)
