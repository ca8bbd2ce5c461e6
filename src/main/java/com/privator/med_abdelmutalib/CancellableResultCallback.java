package com.privator.med_abdelmutalib;

/**
 * Receives the outcome of a cancellable task: whether it succeeded and what it produced.
 */
public interface CancellableResultCallback<S, R> {
    void onResult(S success, R result);
}
