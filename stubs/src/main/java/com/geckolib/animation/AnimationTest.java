// Stand-in for GeckoLib's AnimationTest: what a controller's state handler sees (movement) and how it picks an animation.
package com.geckolib.animation;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.object.PlayState;

public record AnimationTest<T extends GeoEntity>(T animatable, AnimationController<T> controller, boolean isMoving) {
    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
