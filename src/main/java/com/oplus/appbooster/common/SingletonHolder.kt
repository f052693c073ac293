/*
 * Lazily builds one instance from the first argument given, using double-checked locking; later
 * arguments are ignored and the creator is dropped once used.
 */
package com.oplus.appbooster.common

open class SingletonHolder<out T : Any, in A>(private var creator: ((A) -> T)?) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) return i

        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
