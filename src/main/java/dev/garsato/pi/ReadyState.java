/*
 * Immutable ready state that carries a Preference, which the constructor rejects if null. Equality
 * and hash code depend only on that preference, so two instances with equal preferences compare
 * equal and hash alike.
 */
package dev.garsato.pi;

public final class ReadyState extends PreferenceState {
    public final Preference preference;

    public ReadyState(Preference preference) {
        super();
        Intrinsics.checkNotNullParameter(preference, "preference");
        this.preference = preference;
    }

    @Override
    public final Preference getPreference() {
        return this.preference;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadyState)) {
            return false;
        }
        ReadyState readyState = (ReadyState) obj;
        if (!Intrinsics.areEqual(this.preference, readyState.preference)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Needs no null check, because the constructor guarantees that preference is non-null.
        return this.preference.hashCode();
    }

    @Override
    public final String toString() {
        return "Ready(preference=" + this.preference + ")";
    }
}
