package com.zenrirex.app.state;

/**
 * What onInitialize is told about the fragment's view: restored is true when the fragment was
 * initialised before (its view is being made again), false on the first initialisation.
 */
public class FragmentState {
    public boolean restored;
}
