/*
 * Supplies lazy list item keys by passing each index and its message to key.
 */
package com.obdezo.ui.chat

import com.obdezo.model.Message

internal class MessageItemKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
