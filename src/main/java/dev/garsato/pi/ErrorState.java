package dev.garsato.pi;

/** A failed load of the install screen. */
public final class ErrorState extends AppState {
    public final Throwable error;

    public ErrorState(Throwable error) {
        this.error = error;
    }
}
