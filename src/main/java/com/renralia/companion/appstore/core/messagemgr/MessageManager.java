/*
 * Tracks nested synchronous notification passes as a stack of pooled MessageNode records held in
 * static, unlocked state. Each push must be balanced by a pop. While passes are active, bumpCount
 * and decrementCount adjust every active node of the given level.
 */
package com.renralia.companion.appstore.core.messagemgr;

import android.util.Log;

import java.util.ArrayList;

/**
 * Description: 同步消息管理器
 */
public class MessageManager {

    private static int depth = 0;
    private static ArrayList<MessageNode> nodes;

    static {
        nodes = new ArrayList<MessageNode>(2);
        for (int i = 0; i < 2; i++)
            nodes.add(new MessageNode());
    }

    public static MessageNode push(int level, int count) {
        MessageNode node = null;
        // The pool starts with two nodes, so a third nested push grows it and logs the new depth;
        // at depth 2 it logs 3.
        if (depth == nodes.size()) {
            node = new MessageNode();
            nodes.add(node);

            Log.w("MessageManager", "同步通知嵌套达到" + (depth + 1) + "层");
        } else {
            node = nodes.get(depth);
        }

        node.level = level;
        node.index = 0;
        node.count = count;

        ++depth;
        return node;
    }

    public static void pop() {
        --depth;
    }

    public static void bumpCount(int level) {
        for (int i = 0; i < depth; ++i) {
            MessageNode node = nodes.get(i);
            if (node.level == level)
                ++node.count;
        }
    }

    /**
     * Index moves back when the removed position is at or before it. For example, index 3 and
     * count 5, after removing index 1, become index 2 and count 4.
     */
    public static void decrementCount(int level, int indexToRemove) {
        for (int i = 0; i < depth; ++i) {
            MessageNode node = nodes.get(i);
            if (node.level == level) {
                --node.count;
                if (indexToRemove <= node.index)
                    --node.index;
            }
        }
    }

    public static final class MessageNode {
        public int level;
        public int index;
        public int count;

    }
}
