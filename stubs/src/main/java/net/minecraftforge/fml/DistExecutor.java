// Stand-in for Forge, written from this project's calls.
package net.minecraftforge.fml;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import host.Host;
import net.minecraftforge.api.distmarker.Dist;

/** Runs code only on the physical side it names; the side is the host's (Host.client: client with integrated server, else dedicated server). */
public final class DistExecutor {
    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == current()) toRun.get().run();
    }

    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<Callable<T>> toRun) {
        if (dist != current()) return null;
        try {
            return toRun.get().call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Dist current() {
        return Host.client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    }
}
