// Stand-in for VotingPlugin's main class (stubs/, see README): the "VotingPlugin" host plugin;
// getPlugin() is the live instance while enabled.
package com.bencodez.votingplugin;

import com.bencodez.votingplugin.user.UserManager;

import org.bukkit.plugin.java.JavaPlugin;

public class VotingPluginMain extends JavaPlugin {

    private static volatile VotingPluginMain plugin;
    private final UserManager userManager = new UserManager();

    public static VotingPluginMain getPlugin() {
        return plugin;
    }

    public UserManager getVotingPluginUserManager() {
        return userManager;
    }

    @Override
    public void onEnable() {
        plugin = this;
    }

    @Override
    public void onDisable() {
        plugin = null;
    }
}
