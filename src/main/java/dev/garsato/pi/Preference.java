/*
 * Wraps the preference values in a map. hashCode is taken from the same map as equals, so equal
 * records always hash alike.
 */
package dev.garsato.pi;

import java.util.Map;

/** The user's preferences record (files/datastore/user_preferences.pb), compared by its values. */
public final class Preference {
    public final Map<String, Object> values;

    public Preference(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Preference && values.equals(((Preference) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Preference(values=" + values + ")";
    }
}
