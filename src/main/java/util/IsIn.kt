package util

/**
 * True if this value is one of [group]. Example: `state.isIn(OptimizeStateGroup.Interruptible)`.
 */
fun <T> T.isIn(group: Collection<T>): Boolean = this in group
