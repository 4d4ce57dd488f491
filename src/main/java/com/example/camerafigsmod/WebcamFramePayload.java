/*
 * Network payload carrying a player's UUID, an encoded image and a flag for circular display. The
 * codec writes the UUID, then the length-prefixed bytes, then the boolean, and reads them back in
 * the same order; the byte array is limited to FrameCodec.MAX_FRAME_BYTES.
 */
package com.example.camerafigsmod;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WebcamFramePayload(UUID playerId, byte[] imageData, boolean circleShape) implements CustomPacketPayload {
    /**
     * Channel id webcam_frame under the mod's namespace.
     */
    public static final Type<WebcamFramePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(CameraFIGSMod.MODID, "webcam_frame")
    );

    public static final StreamCodec<ByteBuf, WebcamFramePayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, WebcamFramePayload::playerId,
            ByteBufCodecs.byteArray(FrameCodec.MAX_FRAME_BYTES), WebcamFramePayload::imageData,
            ByteBufCodecs.BOOL, WebcamFramePayload::circleShape,
            WebcamFramePayload::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
