// Stand-in for the Bukkit API (stubs/, see README): service provider priorities.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
