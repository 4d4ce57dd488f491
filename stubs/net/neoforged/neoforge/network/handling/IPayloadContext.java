// Stand-in for NeoForge's IPayloadContext: who a payload came from and that side's main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public interface IPayloadContext {
    Player player();

    ICommonPacketListener listener();

    CompletableFuture<Void> enqueueWork(Runnable work);

    /** (host) The context of one end of a connection: its player, its listener and its side's main thread. */
    record Of(Player player, ICommonPacketListener listener, Executor mainThread) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, mainThread);
        }
    }
}
