package com.obdezo.ui.chat

import com.obdezo.model.Message

// Messages carry no content type; the item is still looked up for its bounds check.
internal class MessageItemContentType(
    private val items: List<Message>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here rather than yielding null.
        return items[index].let { null }
    }
}
