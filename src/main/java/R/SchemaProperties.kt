package R

import java.util.Properties

/**
 * Properties for a fixed-schema file: a key given twice is refused instead of the later value
 * silently replacing the earlier one.
 */
class SchemaProperties : Properties() {
    @Synchronized
    override fun put(key: Any, value: Any): Any? {
        require(!containsKey(key)) { "duplicate floating configuration key: $key" }
        return super.put(key, value)
    }
}
