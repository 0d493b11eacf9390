package com.norvetro.player.widgets;

/**
 * Implemented by an adapter that gives FastScroller the text of its bubble for a row.
 */
public interface BubbleTextGetter {
    String getTextToShowInBubble(int pos);
}
