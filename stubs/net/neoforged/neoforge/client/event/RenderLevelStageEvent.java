// Stand-in for NeoForge's RenderLevelStageEvent, posted by Minecraft.render() while drawing the level.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    /**
     * Holds only AFTER_PARTICLES; in NeoForge, Stage is a class with many stages.
     */
    public enum Stage {
        AFTER_PARTICLES
    }

    private final Stage stage;
    private final Camera camera;
    private final DeltaTracker partialTick;
    private final PoseStack poseStack;

    public RenderLevelStageEvent(Stage stage, Camera camera, DeltaTracker partialTick, PoseStack poseStack) {
        this.stage = stage;
        this.camera = camera;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }
}
