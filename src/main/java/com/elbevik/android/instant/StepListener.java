/*
 * Callbacks that a request uses to report each finished step and its failure code.
 */
package com.elbevik.android.instant;

/**
 * Hears the steps of a request: each step done, by its number, and a failure, by its error code.
 */
public interface StepListener {
    void onStepDone(int step);
    void onStepFailed(int code);
}
