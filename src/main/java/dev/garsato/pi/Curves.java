/*
 * Builds four shared curve specs when the class loads: short and medium springs from SpringConfig,
 * and short and medium effects from EffectConfig. Each picks one of two CurveSpec variants by
 * Platform.isHighEnd.
 */
package dev.garsato.pi;

public abstract class Curves {
    public static final CurveSpec mediumEffect;
    public static final CurveSpec mediumSpring;
    public static final CurveSpec shortEffect;
    public static final CurveSpec shortSpring;

    static {
        SpringConfig springConfig = new SpringConfig(16);
        shortSpring = Platform.isHighEnd ? new CurveSpec(springConfig, 5) : new CurveSpec(springConfig, 7);
        SpringConfig springConfig2 = new SpringConfig(17);
        mediumSpring = Platform.isHighEnd ? new CurveSpec(springConfig2, 5) : new CurveSpec(springConfig2, 7);
        EffectConfig effectConfig = new EffectConfig(2);
        // Effect specs pass the integer first and the config second, the reverse of the spring
        // constructor's order.
        shortEffect = Platform.isHighEnd ? new CurveSpec(6, effectConfig) : new CurveSpec(8, effectConfig);
        EffectConfig effectConfig2 = new EffectConfig(3);
        mediumEffect = Platform.isHighEnd ? new CurveSpec(6, effectConfig2) : new CurveSpec(8, effectConfig2);
    }
}
