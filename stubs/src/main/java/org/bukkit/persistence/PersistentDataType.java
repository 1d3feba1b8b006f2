// Stand-in for the Bukkit API (stubs/, see README): types of persistent data values.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<C> type;

    private PersistentDataType(Class<C> type) { this.type = type; }

    public Class<C> getComplexType() { return type; }
}
