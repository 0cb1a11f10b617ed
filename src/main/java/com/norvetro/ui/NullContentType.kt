/*
 * Content-type function that returns null for every item passed in.
 */
package com.norvetro.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
