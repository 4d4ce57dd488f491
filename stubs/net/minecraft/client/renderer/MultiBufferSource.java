// Stand-in for Minecraft's MultiBufferSource: vertex buffers by render type; a finished batch is kept as drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** (host) A finished batch: its render type and its vertices in camera space. */
        public record Batch(RenderType type, List<Vector3f> vertices) {
        }

        /** (host) What was drawn in the current frame. */
        public final List<Batch> drawn = new ArrayList<>();
        private final Map<RenderType, VertexConsumer> building = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return building.computeIfAbsent(type, ignored -> new VertexConsumer());
        }

        public void endBatch(RenderType type) {
            VertexConsumer buffer = building.remove(type);
            if (buffer != null) drawn.add(new Batch(type, buffer.vertices));
        }
    }
}
