package com.zenrirex.siddurlib;

/**
 * The activity that hosts siddurlib. siddurlib tells it when it starts and stops loading.
 */
public interface SiddurLibHost {
    ActivityModuleSiddurLib getSiddurLibModule();

    void onLoadingStateChanged(boolean loading);

    void onLoadingStateUpdated(boolean loading);
}
