// Stand-in for GeckoLib's GeoModel: points at the geometry, texture and animation resources of an animatable.
package com.geckolib.model;

import com.geckolib.animatable.GeoEntity;
import net.minecraft.resources.Identifier;

public class GeoModel<T extends GeoEntity> {
    private final Identifier model, texture, animation;

    public GeoModel(Identifier model, Identifier texture, Identifier animation) {
        this.model = model;
        this.texture = texture;
        this.animation = animation;
    }

    /** The default resources of an entity id, as GeckoLib's defaulted entity model lays them out. */
    public static <T extends GeoEntity> GeoModel<T> forEntity(Identifier id) {
        String ns = id.getNamespace(), path = id.getPath();
        return new GeoModel<>(Identifier.fromNamespaceAndPath(ns, "geckolib/models/entity/" + path + ".geo.json"),
                Identifier.fromNamespaceAndPath(ns, "textures/entity/" + path + ".png"),
                Identifier.fromNamespaceAndPath(ns, "geckolib/animations/entity/" + path + ".animation.json"));
    }

    public Identifier getModelResource() { return model; }

    public Identifier getTextureResource() { return texture; }

    public Identifier getAnimationResource() { return animation; }
}
