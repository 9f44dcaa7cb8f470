// Stand-in for GeckoLib's AnimationController: a named controller with its state handler, triggerable animations and play time.
package com.geckolib.animation;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.object.PlayState;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import java.util.HashMap;
import java.util.Map;

/**
 * This stub only holds state: nothing advances animationTime or reads the speed, transition ticks
 * or state handler, whereas GeckoLib's controller runs the handler and plays animations over time.
 */
public class AnimationController<T extends GeoEntity> {
    public interface AnimationStateHandler<T extends GeoEntity> { PlayState handle(AnimationTest<T> test); }

    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerable = new HashMap<>();
    private double animationSpeed = 1;
    private RawAnimation currentAnimation;
    private String triggeredAnimation;
    private double animationTime;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() { return name; }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerable.put(animName, animation);
        return this;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        animationSpeed = speed;
        return this;
    }

    public void setAnimation(RawAnimation animation) { currentAnimation = animation; }

    public void tryTriggerAnimation(String animName) {
        if (!triggerable.containsKey(animName)) return;
        triggeredAnimation = animName;
        currentAnimation = triggerable.get(animName);
        animationTime = 0;
    }

    public void reset() {
        currentAnimation = null;
        triggeredAnimation = null;
        animationTime = 0;
    }

    protected void initializeNewAnimation(T animatable, GeoRenderState state, GeoModel<T> model, double age, int transition) {
        animationTime = 0;
    }

    public void setAnimationTime(double seconds) { animationTime = seconds; }
}
