/* Stand-in for the host platform: a query condition on a field path. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Values;

/**
 * "field op value" with =, <>, in, >, >=, <, <=, and further conditions joined by and.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Adds the condition to this filter and returns this filter. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every field path that this filter and its joined conditions name. */
    public List<String> getFields() {
        List<String> fields = new ArrayList<>();
        fields.add(property);
        ands.forEach(f -> fields.addAll(f.getFields()));
        return fields;
    }

    /** Whether a row passes, given the value of each field path in that row. */
    public boolean test(Function<String, Object> valueOf) {
        Object actual = valueOf.apply(property);
        boolean passes;
        switch (cp) {
            case "=": passes = Values.same(actual, value); break;
            case "<>": passes = !Values.same(actual, value); break;
            case "in": passes = candidates().stream().anyMatch(c -> Values.same(actual, c)); break;
            case ">": passes = actual != null && Values.compare(actual, value) > 0; break;
            case ">=": passes = actual != null && Values.compare(actual, value) >= 0; break;
            case "<": passes = actual != null && Values.compare(actual, value) < 0; break;
            case "<=": passes = actual != null && Values.compare(actual, value) <= 0; break;
            default: throw new IllegalArgumentException("unknown compare type " + cp);
        }
        return passes && ands.stream().allMatch(f -> f.test(valueOf));
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }
}
