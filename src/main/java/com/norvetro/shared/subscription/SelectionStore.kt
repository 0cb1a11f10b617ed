package com.norvetro.shared.subscription

/**
 * Выбранный узел (по remarks). null — выбор сброшен.
 */
interface SelectionStore {
    /**
     * Matched by exact remarks; a stale value falls back to the first server.
     */
    var selectedRemarks: String?
}
