/*
 * Holds one process-wide mutable story ID, starting at -1 until assigned.
 */
package com.obdezo.service

object SelectedStoryHolder {
    var storyId: Long = -1L
}
