// Stand-in for the Cocos engine's JSB bridge that hands replies to the game scripts; not the real SDK.
package com.cocos.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints each reply and keeps it, in order, as "name=value" for the host and tests to read.
 */
public class CocosJsbBridge {

    private static final List<String> replies = new ArrayList<>();

    public static synchronized void backFunc(String name, String value) {
        System.out.println("backFunc " + name + " " + value);
        replies.add(name + "=" + value);
    }

    public static void backFunc(String name, int value) {
        backFunc(name, String.valueOf(value));
    }

    /** A copy of the replies so far, oldest first. */
    public static synchronized List<String> replies() {
        return new ArrayList<>(replies);
    }

    public static synchronized void clear() {
        replies.clear();
    }
}
