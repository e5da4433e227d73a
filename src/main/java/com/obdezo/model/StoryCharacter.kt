/*
 * Serializable value record of a character tied to one story and scene; personality may be null.
 */
package com.obdezo.model

import kotlinx.serialization.Serializable

@Serializable
data class StoryCharacter(
    val id: Long,
    val name: String,
    val avatar: String,
    val storyId: Long,
    val sceneId: Long,
    val personality: String?,
)
