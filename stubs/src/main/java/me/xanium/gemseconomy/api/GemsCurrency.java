// Stand-in for a GemsEconomy currency (stubs/, see README): just its name.
package me.xanium.gemseconomy.api;

public class GemsCurrency {

    private final String name;

    public GemsCurrency(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
