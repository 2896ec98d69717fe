/*
 * Callbacks that applyConfiguration receives: save returns an Int, restart may throw
 * InterruptedException.
 */
package com.ixrelor.core.api

interface ConfigurationCommandHost {
    fun saveConfiguration(): Int
    @Throws(InterruptedException::class)
    fun restartScript()
}
