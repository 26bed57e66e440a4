/*
 * Carries the index of the frame to focus on the event bus.
 */
package com.lanlano.picstory.module.edit;

public class FrameFocusEvent {
    private int mIndex;
    public FrameFocusEvent(int index){
        mIndex = index;
    }
    public int getIndex(){
        return mIndex;
    }
}
