// Stand-in for Bukkit's AttributeInstance: a base value without modifiers (not the real API).
package org.bukkit.attribute;

public final class AttributeInstance {
    private volatile double base;

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getValue() {
        return base;
    }

    public void setBaseValue(double value) {
        base = value;
    }
}
