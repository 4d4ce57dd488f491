// Stand-in for Mojang's RenderSystem: the blend state of the renderer.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean blend;
    private static boolean defaultBlendFunc;

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        defaultBlendFunc = true;
    }

    /** (host) Whether blending with the default function is on. */
    public static boolean isBlending() {
        return blend && defaultBlendFunc;
    }
}
