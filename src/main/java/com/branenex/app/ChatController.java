/*
 * Callbacks a chat view uses to resolve user names, format, mark and translate messages, warn
 * members, and dial a phone number.
 */
package com.branenex.app;

import com.branenex.model.ChatMessage;

interface ChatController {
    String getUserName(long userId);
    String formatMessage(ChatMessage chatMessage);
    void markRead(long messageId);
    void translateMessage(long messageId);

    void warnUser(long memberId);

    void dialPhone(String phone);
}
