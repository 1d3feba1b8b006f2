// Stand-in for a VotingPlugin user (stubs/, see README): vote points in memory.
package com.bencodez.votingplugin.user;

public class VotingPluginUser {

    private int points;

    public synchronized int getPoints() {
        return points;
    }

    public synchronized void addPoints(int amount) {
        if (amount > 0) points += amount;
    }

    /** Removes nothing when the user has too few points. */
    public synchronized void removePoints(int amount) {
        if (amount > 0 && amount <= points) points -= amount;
    }
}
