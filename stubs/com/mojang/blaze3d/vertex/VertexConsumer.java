// Stand-in for Mojang's VertexConsumer: collects vertex positions, transformed by the given matrix.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class VertexConsumer {
    /** (host) The positions added so far. */
    public final List<Vector3f> vertices = new ArrayList<>();

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        vertices.add(pose.transformPosition(new Vector3f(x, y, z)));
        return this;
    }

    public VertexConsumer setColor(int argb) {
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    public VertexConsumer setOverlay(int overlay) {
        return this;
    }

    public VertexConsumer setLight(int light) {
        return this;
    }

    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
