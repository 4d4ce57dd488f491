/*
 * Payload that holds only a player UUID, sent on the webcam_stop channel.
 */
package com.example.camerafigsmod;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WebcamStopPayload(UUID playerId) implements CustomPacketPayload {
    public static final Type<WebcamStopPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(CameraFIGSMod.MODID, "webcam_stop")
    );
    /**
     * Maps the UUID codec directly, so the encoded form is just the UUID with no extra fields.
     */
    public static final StreamCodec<ByteBuf, WebcamStopPayload> STREAM_CODEC =
            UUIDUtil.STREAM_CODEC.map(WebcamStopPayload::new, WebcamStopPayload::playerId);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
