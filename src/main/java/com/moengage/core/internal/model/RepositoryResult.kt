package com.moengage.core.internal.model

import com.moengage.core.model.RequestFailureReasonCode

/**
 * Represents the result of a repository operation.
 */
internal sealed class RepositoryResult<out T> {

    /**
     * Exactly one callback runs. Being inline, the lambdas may return from the calling function.
     */
    inline fun handle(
        onSuccess: (T) -> Unit,
        onFailure: (reasonCode: RequestFailureReasonCode, error: String, exception: Throwable?) -> Unit
    ) {
        // The when is exhaustive over the sealed subclasses, so a new subclass must be handled
        // here.
        when (this) {
            is Success<T> -> onSuccess(data)
            is Failure -> onFailure(requestFailureReasonCode, message, exception)
        }
    }

    /**
     * Represents the success state of a repository operation.
     */
    data class Success<out T>(val data: T) : RepositoryResult<T>()

    /**
     * Represents the failure state of a repository operation.
     */
    data class Failure(
        val requestFailureReasonCode: RequestFailureReasonCode,
        val message: String,
        val exception: Throwable? = null
    ) : RepositoryResult<Nothing>()
}
