/*
 * Holds one chat message as a mutable, kotlinx-serializable record that carries its text,
 * direction flag, timestamp and the AI persona fields attached to it. The uid field is serialized
 * through UUIDSerializer, since the plugin has no built-in UUID support. Callers normally build
 * instances through the companion factory, which stamps the time for them.
 */
package com.obdezo.model

import com.obdezo.common.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * 消息类
 *
 * @property text 消息内容
 * @property received 是否收到消息
 * @property timestamp 时间戳
 */
@Serializable
data class Message(var id: Long,

                   @Serializable(with = UUIDSerializer::class)
                   var uid: UUID,

                   var text: String?,

                   var received: Boolean,

                   var timestamp: Long,

                   var aiPersonaTags: String? = null,

                   var aiName: String,

                   var aiPersonaType: Int,

                   var aiPersonaId: Long?) {
    companion object {
        /**
         * Sets the timestamp from the wall clock in epoch milliseconds at call time, and leaves
         * aiPersonaTags at its null default.
         */
        fun create(id: Long,
                   uid: UUID,
                   text: String?,
                   received: Boolean,
                   aiName: String,
                   aiPersonaType: Int,
                   aiPersonaId: Long?) =
            Message(
                id,
                uid,
                text,
                received,
                System.currentTimeMillis(),
                aiName = aiName,
                aiPersonaType = aiPersonaType,
                aiPersonaId = aiPersonaId
            )
    }
}
