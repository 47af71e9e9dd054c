// Stand-in for the host's class loading (Forge's ModLauncher with Mixin), written from this project's calls.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The game's class loader: each class of the program (the mod, the stand-ins, the tests: classes from a folder of the class
 * path) is defined here after Mixin's transformer has applied the mixins; libraries come from the parent. Installed as the
 * system class loader ({@code -Djava.system.class.loader=host.mixin.MixinLoader}) or made by {@link #launch}.
 */
public final class MixinLoader extends ClassLoader {
    public static final String CONFIG = "championscore.mixins.json";
    private static volatile MixinLoader instance;
    /** The side the mixins are chosen for; set before the first class is transformed. */
    private static MixinEnvironment.Side side = MixinEnvironment.Side.CLIENT;
    private IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    static {
        registerAsParallelCapable();
    }

    public MixinLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    static MixinLoader get() {
        return instance;
    }

    /** Runs {@code main} of the class inside a new loader, as the host starts the game in its own (exec:java runs in Maven's JVM). */
    public static void launch(String mainClass, String[] args, boolean client) throws Throwable {
        side = client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
        MixinLoader loader = new MixinLoader(MixinLoader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Method main = Class.forName(mainClass, true, loader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** For the launcher: whether the caller's class went through this loader for the given side; logs the config applied. */
    public static boolean applied(Class<?> caller, boolean client) {
        boolean ok = caller.getClassLoader() == instance && instance.transformer != null
            && side == (client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        System.out.println(ok ? "Mixin config " + CONFIG + " applied (" + side + " side)" : "Mixins not applied");
        return ok;
    }

    boolean loaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = name.startsWith("host.mixin.") ? null : getParent().getResource(path);
                if (url == null || !url.getProtocol().equals("file")) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length, domain(url, path));
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The class path folder the class came from, as its code source (the launcher scans the mod's classes from there). */
    private ProtectionDomain domain(URL url, String path) {
        String location = url.toString();
        return domains.computeIfAbsent(location.substring(0, location.length() - path.length()), root -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(root), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Starts Mixin on the first class, as Forge does before the game's classes load: the mod's config, the side, the phases. */
    private synchronized IMixinTransformer transformer() {
        if (transformer != null) return transformer;
        MixinBootstrap.init();
        Mixins.addConfiguration(CONFIG);
        MixinEnvironment.getDefaultEnvironment().setSide(side);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start Mixin", e);
        }
        transformer = MixinHostService.transformerFactory().createTransformer();
        return transformer;
    }
}
