/*
 * Common contract for frame contents, each of which exposes its payload as a plain Object.
 */
package com.telvono.parkeasy_android.custom_view.frame_player.content;

public interface FrameContent {

    /**
     * 获取该张Frame的内容
     */
    Object getContent();
}
