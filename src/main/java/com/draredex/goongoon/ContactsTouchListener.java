package com.draredex.goongoon;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps where a touch on the numbers list went down; when it is lifted after a mostly horizontal
 * move of at least minSwipeDistance pixels, hands the direction to onSwipe.
 */
class ContactsTouchListener implements View.OnTouchListener {
    final ContactsNumber contactsNumber;


    ContactsTouchListener(ContactsNumber owner)
    {
        contactsNumber = owner;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            contactsNumber.lastTouchX = event.getX();
            contactsNumber.lastTouchY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !Float.isNaN(contactsNumber.lastTouchX)) {
            float dx = event.getX() - contactsNumber.lastTouchX;
            float dy = event.getY() - contactsNumber.lastTouchY;
            // With a minimum of 100, dx -120 and dy 30 make a left swipe; dx 90 is too short.
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= contactsNumber.minSwipeDistance)
                contactsNumber.onSwipe(dx < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT);
            contactsNumber.lastTouchX = Float.NaN;
            contactsNumber.lastTouchY = Float.NaN;
        }
        // Returns false so the list still scrolls and takes clicks.
        return false;
    }
}
