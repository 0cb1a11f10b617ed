/*
 * Content-type function that returns null for every item it receives.
 */
package com.norvetro.ui

internal object ServerSelectorDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
