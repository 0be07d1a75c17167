// Stand-in for Fabric Loader's game class loader: loads the game, Fabric and mod classes itself, so each
// loader is a fresh game, passes them through Mixin with the mods' mixin configs, and leaves Mixin, the
// other libraries and the JDK to its parent.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class GameClassLoader extends ClassLoader {
    private static final String[] GAME_PACKAGES = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "ru.quavaren."};
    /** Mixin boots once a JVM; its transformer then serves every loader. */
    private static IMixinTransformer transformer;

    private GameClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** Creates a client (a Consumer of input lines and a Runnable main loop) in a new loader. */
    public static Object startClient(String username, Path gameDir, Consumer<String> out)
            throws ReflectiveOperationException, IOException {
        bootMixin();
        ClassLoader loader = new GameClassLoader(GameClassLoader.class.getClassLoader());
        return loader.loadClass("net.minecraft.client.main.ClientRunner")
                .getConstructor(String.class, Path.class, Consumer.class).newInstance(username, gameDir, out);
    }

    /** The fabric.mod.json of every mod on the class path. */
    public static List<JsonObject> mods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(GameClassLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    private static synchronized void bootMixin() throws ReflectiveOperationException, IOException {
        if (transformer != null) return;
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        // Without the side, client mixins are skipped silently.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : mods()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
        }
        // Mixins apply from the DEFAULT phase on; Fabric Loader moves there the same way.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean game = false;
        for (String prefix : GAME_PACKAGES) {
            game |= name.startsWith(prefix);
        }
        if (!game) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    byte[] bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                    loaded = defineClass(name, bytes, 0, bytes.length);
                } catch (IOException ex) {
                    throw new ClassNotFoundException(name, ex);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
