package com.sinch.android.rtc.calling;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Sinch voice call (Sinch calling can't be reached here). It carries no audio: the
 * one who places it makes it with the callee's id, then progress (the callee's phone rings), answer
 * (the call is established) and hangup (it ends) tell its listeners. A call ends only once, and
 * an ended call neither rings nor is established.
 */
public class Call {

    private final String remoteUserId;
    private final List<CallListener> listeners = new ArrayList<>();
    private boolean established;
    private boolean ended;

    public Call(String remoteUserId) {
        this.remoteUserId = remoteUserId;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    public void progress() {
        if (!established && !ended) {
            for (CallListener listener : new ArrayList<>(listeners)) {
                listener.onCallProgressing(this);
            }
        }
    }

    public void answer() {
        if (!established && !ended) {
            established = true;
            for (CallListener listener : new ArrayList<>(listeners)) {
                listener.onCallEstablished(this);
            }
        }
    }

    public void hangup() {
        if (!ended) {
            ended = true;
            for (CallListener listener : new ArrayList<>(listeners)) {
                listener.onCallEnded(this);
            }
        }
    }
}
