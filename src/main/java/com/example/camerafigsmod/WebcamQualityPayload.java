/*
 * Payload carrying a quality policy: a level, a frame-rate cap and a radius. The compact
 * constructor accepts only level 0–2, maxFps 1–30 and a finite radius in (0, 50]. Since the codec
 * builds records through that constructor, decoding out-of-range values throws as well; a NaN or
 * infinite radius fails the isFinite check.
 */
package com.example.camerafigsmod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WebcamQualityPayload(int level, int maxFps, double radius) implements CustomPacketPayload {
    public static final Type<WebcamQualityPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(CameraFIGSMod.MODID, "webcam_quality")
    );
    /**
     * Fields are written in declaration order: two VarInts, then an 8-byte double.
     */
    public static final StreamCodec<ByteBuf, WebcamQualityPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WebcamQualityPayload::level,
            ByteBufCodecs.VAR_INT, WebcamQualityPayload::maxFps,
            ByteBufCodecs.DOUBLE, WebcamQualityPayload::radius,
            WebcamQualityPayload::new
    );

    /**
     * Example: level 3, maxFps 0 or radius 0 each throws; radius exactly 50 is accepted.
     */
    public WebcamQualityPayload {
        if (level < 0 || level > 2 || maxFps < 1 || maxFps > 30
                || !Double.isFinite(radius) || radius <= 0 || radius > 50) {
            throw new IllegalArgumentException("Invalid webcam server policy");
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
