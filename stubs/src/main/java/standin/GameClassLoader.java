// Stand-in for Fabric Loader's game class loader: loads the game, Fabric and mod classes itself, so each
// loader is a fresh game, and leaves libraries and the JDK to its parent.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class GameClassLoader extends ClassLoader {
    private static final String[] GAME_PACKAGES = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "ru.quavaren."};

    private GameClassLoader(ClassLoader parent) {
        super(parent);
    }

    /** Creates a client (a Consumer of input lines and a Runnable main loop) in a new loader. */
    public static Object startClient(String username, Path gameDir, Consumer<String> out) throws ReflectiveOperationException {
        ClassLoader loader = new GameClassLoader(GameClassLoader.class.getClassLoader());
        return loader.loadClass("net.minecraft.client.main.ClientRunner")
                .getConstructor(String.class, Path.class, Consumer.class).newInstance(username, gameDir, out);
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
                    byte[] bytes = in.readAllBytes();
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
