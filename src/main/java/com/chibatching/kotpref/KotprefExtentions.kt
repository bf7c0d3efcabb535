package com.chibatching.kotpref

/**
 * Atomic editor of value.
 *
 * @param block block to edit the value
 */
public inline fun <T : KotprefModel> T.bulk(block: (T) -> Unit) {
    beginBulkEdit()
    try {
        block.invoke(this)
    } catch (e: Exception) {
        // An exception cancels the edit and is rethrown, so nothing partial is committed.
        cancelBulkEdit()
        throw e
    }
    commitBulkEdit()
}
