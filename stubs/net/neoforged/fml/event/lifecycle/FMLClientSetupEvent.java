// Stand-in for FML's FMLClientSetupEvent, posted on the mod bus once a client has loaded its mods.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Runs the work on the loading (main) thread, which is the one posting this event. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, Runnable::run);
    }
}
