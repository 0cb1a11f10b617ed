/*
 * Maps an index to the contentType result for the item at that position.
 */
package com.norvetro.ui

internal class ServerSelectorContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
