package com.renralia.companion.appstore.core.messagemgr;

/**
 * Description: 消息监听
 */
public interface MessageMarker {
}
