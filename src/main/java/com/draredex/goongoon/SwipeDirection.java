package com.draredex.goongoon;

/**
 * Direction of a horizontal swipe on the numbers list.
 */
enum SwipeDirection {
    /**
     * Only these two values; a vertical swipe has none.
     */
    LEFT, RIGHT
}
