package dev.garsato.pi;

public abstract class PlatformProvider {
    public static final PlatformFactory factory;

    static {
        // A null SDK level selects the modern factory, as does any level of 34 or above.
        Integer sdkInt = VersionInfo.SDK_INT;
        factory = sdkInt != null && sdkInt.intValue() < 34
                ? new LegacyPlatformFactory()
                : new ModernPlatformFactory();
    }

    public PlatformProvider() {}

    public PlatformProvider(int ignored) {}
}
