// Stand-in for GeckoLib's BoneSnapshots: the adjustable pose (rotation, translation, hidden) of each model bone, by name.
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class BoneSnapshots {
    public static final class Bone {
        public float rotX, rotY, rotZ, translateX, translateY, translateZ;
        public boolean hidden;

        public void setRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }
        public void setTranslateX(float value) { translateX = value; }
        public void setTranslateY(float value) { translateY = value; }
        public void setTranslateZ(float value) { translateZ = value; }
        public void skipRender(boolean skip) { hidden = skip; }
    }

    private final Map<String, Bone> bones = new LinkedHashMap<>();

    public BoneSnapshots(Iterable<String> names) { names.forEach(name -> bones.put(name, new Bone())); }

    public Optional<Bone> get(String name) { return Optional.ofNullable(bones.get(name)); }
}
