// Stand-in for Minecraft's ByteBufCodecs: the basic wire codecs the payloads are built from.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    /** An int in 7-bit groups, low group first, the high bit marking that another group follows. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(ByteBuf buffer) {
            int value = 0;
            for (int shift = 0; shift < 35; shift += 7) {
                byte part = buffer.readByte();
                value |= (part & 0x7F) << shift;
                if ((part & 0x80) == 0) return value;
            }
            throw new IllegalArgumentException("VarInt too big");
        }

        public void encode(ByteBuf buffer, Integer value) {
            int rest = value;
            while ((rest & ~0x7F) != 0) {
                buffer.writeByte(rest & 0x7F | 0x80);
                rest >>>= 7;
            }
            buffer.writeByte(rest);
        }
    };

    public static final StreamCodec<ByteBuf, Double> DOUBLE = new StreamCodec<>() {
        public Double decode(ByteBuf buffer) {
            return buffer.readDouble();
        }

        public void encode(ByteBuf buffer, Double value) {
            buffer.writeDouble(value);
        }
    };

    private ByteBufCodecs() {
    }

    /** A length-prefixed byte array of at most maxSize bytes. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return new StreamCodec<>() {
            public byte[] decode(ByteBuf buffer) {
                int length = VAR_INT.decode(buffer);
                // An over-long array throws IllegalArgumentException here; Minecraft's codec
                // throws Netty's DecoderException instead, and EncoderException when encoding.
                if (length < 0 || length > maxSize) throw new IllegalArgumentException("Byte array too long: " + length);
                byte[] bytes = new byte[length];
                buffer.readBytes(bytes);
                return bytes;
            }

            public void encode(ByteBuf buffer, byte[] value) {
                if (value.length > maxSize) throw new IllegalArgumentException("Byte array too long: " + value.length);
                VAR_INT.encode(buffer, value.length);
                buffer.writeBytes(value);
            }
        };
    }
}
