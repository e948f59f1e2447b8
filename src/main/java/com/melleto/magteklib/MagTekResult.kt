package com.melleto.magteklib

/** The outcome of a reader operation that answers through a callback. */
sealed class MagTekResult<out T> {
    data class Success<out T>(val data: T) : MagTekResult<T>()

    data class Error(val code: String, val message: String?, val throwable: Throwable) :
        MagTekResult<Nothing>()
}
