package dev.garsato.pi;

public abstract class PlatformProvider {
    public static final AbstractPlatformRandom defaultRandom;

    static {
        // A null SDK level selects ThreadLocalRandom, as does any level of 34 or above.
        Integer sdkInt = VersionInfo.SDK_INT;
        defaultRandom = sdkInt != null && sdkInt.intValue() < 34
                ? new FallbackThreadLocalRandom()
                : new PlatformThreadLocalRandom();
    }

    public PlatformProvider() {}

    public PlatformProvider(int ignored) {}
}
