package com.draredex.goongoon;

/**
 * A friend row as findFriend returns it; found is false when there is none.
 */
public class FriendInfo {
    public boolean found;
    public boolean isFriend;
    public String name = "";
    public String cell = "";
    public String approveKey = "";

    /**
     * The empty form has found false and empty strings, which means no friend.
     */
    public FriendInfo() {
    }

    public FriendInfo(boolean found, boolean isFriend, String name, String cell, String approveKey) {
        this.found = found;
        this.isFriend = isFriend;
        this.name = name;
        this.cell = cell;
        this.approveKey = approveKey;
    }
}
