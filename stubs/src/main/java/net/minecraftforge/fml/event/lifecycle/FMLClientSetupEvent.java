// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus by the launcher on the client, after registration. */
public class FMLClientSetupEvent extends Event {
    public FMLClientSetupEvent() {
    }

    /** Runs the work now (the launcher posts this event on its main thread). */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
