package com.lanvitor.jabber.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanvitor.jabber.ClientDriver;

/** The chat window keeps the newest lines, never more than its maximum, and clears them all. */
public class ChatHistoryTest {

    @Test
    public void keepsTheNewestLinesUpToTheMaximumAndClearsAll() {
        ClientDriver.startClient();
        ChatHistory chat = new ChatHistory(ChatHistory.MAX_MESSAGES);
        for (int i = 1; i <= 7; i++) {
            chat.appendLine("bob", "line " + i);
        }
        assertEquals(ChatHistory.MAX_MESSAGES, chat.size());
        assertEquals("bob >> line 7", chat.getString(0));
        assertEquals("bob >> line 3", chat.getString(4));
        chat.clearMessages();
        assertEquals(0, chat.size());
    }
}
