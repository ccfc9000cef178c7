/*
 * Wraps a per-item content-type function so a list can be queried by index.
 */
package com.selsavel.wififile

class ChatItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
