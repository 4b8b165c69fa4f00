/*
 * A mutable card record whose state drives both sorting and actions: only state 2 is special, and
 * 0, 1 or any other value counts as unpinned.
 */
package com.renralia.wear.quickcard;

/**
 * One quick card of the watch: its id and type, the title shown, its state (0 shown, 1 hidden,
 * 2 pinned) and its place in the watch's list.
 */
public class QuickCardInfo implements Comparable<QuickCardInfo> {
    public String id;
    public String type;
    public String title;
    public int state;
    public int order;

    public QuickCardInfo(String id, String type, String title, int state, int order) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.state = state;
        this.order = order;
    }

    /**
     * A pinned card keeps its place.
     */
    public boolean isSortable() {
        return state != 2;
    }

    /**
     * A pinned card can't be hidden.
     */
    public boolean hasAction() {
        return state != 2;
    }

    /**
     * Pinned cards come last and the others by falling order, so that the reverse order lists the
     * pinned cards first, then the others by rising order.
     */
    @Override
    public int compareTo(QuickCardInfo other) {
        // Pinned status is compared first; two pinned cards, or two unpinned ones, fall through to
        // the order comparison.
        boolean pinned = state == 2;
        if (pinned != (other.state == 2)) {
            return pinned ? 1 : -1;
        }
        // A reversed comparison on order, so orders 1, 3, 2 sort as 3, 2, 1, and equal orders tie;
        // comparing values rather than subtracting them cannot overflow an int.
        return other.order < order ? -1 : (other.order == order ? 0 : 1);
    }

    @Override
    public String toString() {
        return "QuickCardInfo{id=" + id + ", type=" + type + ", title=" + title + ", state=" + state
                + ", order=" + order + "}";
    }
}
