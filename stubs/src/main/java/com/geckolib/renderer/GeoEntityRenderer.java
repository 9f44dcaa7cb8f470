// Stand-in for GeckoLib's GeoEntityRenderer: an entity renderer bound to a GeoModel, with the hooks a subclass overrides (nothing is drawn).
package com.geckolib.renderer;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class GeoEntityRenderer<T extends Entity & GeoEntity, R extends EntityRenderState & GeoRenderState> extends EntityRenderer<T, R> {
    public static class DefaultRenderState extends LivingEntityRenderState implements GeoRenderState {
        private final Map<DataTicket<?>, Object> data = new HashMap<>();

        @Override public <D> void addGeckolibData(DataTicket<D> ticket, D value) { data.put(ticket, value); }
        @Override public boolean hasGeckolibData(DataTicket<?> ticket) { return data.containsKey(ticket); }
        @Override public Map<DataTicket<?>, Object> getDataMap() { return data; }
    }

    private final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context context, EntityType<? extends T> type) {
        super(context);
        this.model = GeoModel.forEntity(EntityType.getKey(type));
    }

    public GeoModel<T> getGeoModel() { return model; }

    @SuppressWarnings("unchecked")
    public R createRenderState(T entity, Void unused) { return (R) new DefaultRenderState(); }

    public void addRenderData(T entity, Void unused, R state, float partialTick) {}

    public void adjustRenderPose(RenderPassInfo<R> pass) {}

    public void adjustModelBonesForRender(RenderPassInfo<R> pass, BoneSnapshots snapshots) {}

    /**
     * Only the raw bounding box is tested against the frustum, unlike Minecraft's entity renderer,
     * which also checks the entity's own render distance, entities that skip culling, and leashes.
     */
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z, float partialTick) {
        return frustum.isVisible(entity.getBoundingBox());
    }
}
