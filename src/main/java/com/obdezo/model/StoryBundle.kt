/*
 * Groups lists of stories, scenes and characters into one serializable object.
 */
package com.obdezo.model

import kotlinx.serialization.Serializable

@Serializable
data class StoryBundle(
    val stories: List<Story>,
    val scenes: List<StoryScene>,
    val characters: List<StoryCharacter>,
)
