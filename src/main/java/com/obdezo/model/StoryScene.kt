package com.obdezo.model

import kotlinx.serialization.Serializable

/**
 * 场景信息
 */
@Serializable
data class StoryScene(
    val id: Long,
    val storyId: Long,
    val title: String,                   // 场景名称
    val startNodeId: Long,               // 开始节点ID
    val backgroundImg: String            // 背景图片
)
