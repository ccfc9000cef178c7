/*
 * Content-type function that gives null for every item it is passed.
 */
package com.selsavel.wififile

object ChatItemsDefaultContentType : (Any?) -> Any?{
    override fun invoke(item: Any?): Any? = null
}
