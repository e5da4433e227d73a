/*
 * Builds a character trie from a word list and scans text for any listed word; addWords must run
 * before checkClean, since both share one root trie.
 */
package com.obdezo.service

class SensitiveWordCheck {
    private class Node {
        val children = mutableMapOf<Char, Node>()
        var isEnd = false
    }

    private val root = Node()

    // 添加敏感字列表初始化
    fun addWords(words: List<String>) {
        words.forEach { word ->
            var current = root
            word.forEach { char ->
                current = current.children.getOrPut(char) { Node() }
            }
            current.isEnd = true
        }
    }

    // 从每个起点沿字典树匹配，命中任一敏感词即返回 false
    fun checkClean(text: String): Boolean {
        val length = text.length
        for (start in text.indices) {
            var node = root
            for (end in start until length) {
                val char = text[end]
                node = node.children[char] ?: break
                // Stops at the shortest match for each start. For example, with the words "ab" and
                // "abc" and the text "xabc", start 1 reaches the node for b, which is marked as an
                // end, so the method returns false.
                if (node.isEnd) return false
            }
        }
        return true
    }
}
