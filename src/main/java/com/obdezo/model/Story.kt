/*
 * Serializable story record whose synopsis and start scene may be null, and which is unlocked
 * unless locked is set.
 */
package com.obdezo.model

import kotlinx.serialization.Serializable

@Serializable
data class Story(
    val id: Long,
    val title: String,
    val synopsis: String?,
    val author: String,
    val startSceneId: Long?,
    val locked: Boolean = false,
)
