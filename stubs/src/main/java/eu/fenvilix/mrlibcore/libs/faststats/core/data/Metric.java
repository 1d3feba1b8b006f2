// Stand-in for FastStats (stubs/, see README): a named metric whose value is read at each submission.
package eu.fenvilix.mrlibcore.libs.faststats.core.data;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class Metric {
    private final String name;
    private final Supplier<?> value;

    private Metric(String name, Supplier<?> value) { this.name = name; this.value = value; }

    public static Metric stringArray(String name, Supplier<String[]> values) {
        return new Metric(name, () -> {
            String[] v = values.get();
            return v == null ? List.of() : Arrays.asList(v);
        });
    }

    public String getName() { return name; }

    /** The current value (a list for array metrics). */
    public Object getValue() { return value.get(); }
}
