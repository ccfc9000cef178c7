/*
 * Wraps a per-item key function so a list can be queried by index.
 */
package com.selsavel.wififile

class ChatItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
