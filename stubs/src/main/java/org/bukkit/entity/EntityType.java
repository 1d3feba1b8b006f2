// Stand-in for the Bukkit API (stubs/, see README): the entity kinds the stand-in world holds.
package org.bukkit.entity;

public enum EntityType { PLAYER, TEXT_DISPLAY, ITEM_DISPLAY, ARMOR_STAND }
