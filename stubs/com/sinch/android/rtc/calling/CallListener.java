package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

/**
 * Stand-in for Sinch's CallListener: hears a call's progress, start and end.
 */
public interface CallListener {

    void onCallProgressing(Call call);

    void onCallEstablished(Call call);

    void onCallEnded(Call call);

    void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
