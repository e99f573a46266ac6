/*
 * Callback that SolutionView invokes once every visible cell holds a character.
 */
package com.sytetor.whatsthelyric.ui;

public interface SolutionFilledListener {
    void onSolutionFilled();
}
