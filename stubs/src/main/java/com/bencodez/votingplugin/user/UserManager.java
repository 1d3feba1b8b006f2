// Stand-in for VotingPlugin's user manager (stubs/, see README): one user per UUID, offline players too.
package com.bencodez.votingplugin.user;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class UserManager {

    private final Map<UUID, VotingPluginUser> users = new ConcurrentHashMap<>();

    public VotingPluginUser getVotingPluginUser(OfflinePlayer player) {
        return users.computeIfAbsent(player.getUniqueId(), id -> new VotingPluginUser());
    }
}
