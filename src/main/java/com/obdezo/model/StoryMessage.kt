/*
 * Serializable record of one story message, tied to story, scene and node ids.
 */
package com.obdezo.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be omitted when decoding; timestamp then takes the current epoch
 * milliseconds.
 */
@Serializable
data class StoryMessage(
    val id: Long? = null,
    val uid: String,
    val storyId: Long,
    var sceneId: Long,
    val nodeId: Long,
    val text: String,
    var speaker: String,
    var type: Int = 1,
    val received: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    var avatarPath: String = "",
)
