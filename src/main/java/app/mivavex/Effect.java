/*
 * Marker interfaces let EffectManager hold one field per effect kind.
 */
package app.mivavex;

public interface Effect {
    interface FadeType {}
    interface TwinkleType {}
    interface RunningLightsType {}
    interface SwirlType {}
    interface RainbowSwirlType {}
}
