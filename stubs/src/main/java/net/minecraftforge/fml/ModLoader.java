// Stand-in for Forge's mod loading: reads a mod's mods.toml, constructs its @Mod class, registers
// its @EventBusSubscriber classes and loads the settings files it registers.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoader {
    private static final String EPIC_FIGHT_MOD_ID = "epicfight";

    private final EventBus gameBus = new EventBus();
    private final EventBus modBus = new EventBus();

    public EventBus gameBus() {
        return gameBus;
    }

    public EventBus modBus() {
        return modBus;
    }

    /**
     * Loads the mod at location, a jar or a classes folder whose classes the class loader
     * reaches, with its settings files in configFolder.
     */
    public void load(Path location, ClassLoader classLoader, Path configFolder) throws Exception {
        if (Files.isDirectory(location)) {
            load(location, location, classLoader, configFolder);
            return;
        }
        try (FileSystem jar = FileSystems.newFileSystem(location)) {
            load(location, jar.getPath("/"), classLoader, configFolder);
        }
    }

    private void load(Path location, Path root, ClassLoader classLoader, Path configFolder) throws Exception {
        String modId = readModId(location, root.resolve("META-INF/mods.toml"));
        ModList.get().markLoaded(modId);
        // Epic Fight counts as loaded even when absent; Forge lists only mods it found.
        ModList.get().markLoaded(EPIC_FIGHT_MOD_ID);

        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        List<Class<?>> classes = classesOf(root, classLoader);
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                construct(type, context);
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
            }
        }
        // All configs load here at once; Forge loads server configs only when a world starts.
        for (ModConfig config : context.getConfigs()) {
            config.getSpec().load(readToml(configFolder.resolve(config.getFileName())));
            // Forge posts the Loading subclass of an abstract ModConfigEvent; here the base class
            // itself is posted.
            modBus.post(new ModConfigEvent(config));
        }
    }

    private static String readModId(Path location, Path modsToml) throws IOException {
        List<Config> mods = readToml(modsToml).get("mods");
        // Only the first [[mods]] entry is read; Forge loads every entry.
        if (mods != null && !mods.isEmpty() && mods.get(0).get("modId") instanceof String modId) {
            return modId;
        }
        throw new IllegalArgumentException(location + " is no mod: it has no META-INF/mods.toml with a modId");
    }

    private static List<Class<?>> classesOf(Path root, ClassLoader classLoader) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            List<String> names = files
                    .map(file -> root.relativize(file).toString())
                    // A '-' marks META-INF's entries and package-info or module-info, which are no classes.
                    .filter(name -> name.endsWith(".class") && !name.contains("-"))
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .sorted()
                    .toList();
            List<Class<?>> classes = new ArrayList<>();
            for (String name : names) {
                try {
                    classes.add(Class.forName(name, false, classLoader));
                } catch (ClassNotFoundException e) {
                    throw new IOException("Class " + name + " is not reachable from the class loader", e);
                }
            }
            return classes;
        }
    }

    /**
     * Passes the loading context where the constructor takes one.
     */
    private static void construct(Class<?> modClass, FMLJavaModLoadingContext context) throws Exception {
        for (Constructor<?> constructor : modClass.getConstructors()) {
            if (constructor.getParameterCount() == 1
                    && constructor.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                constructor.newInstance(context);
                return;
            }
        }
        modClass.getConstructor().newInstance();
    }

    /**
     * The parsed file, or an empty config when there is none.
     */
    private static Config readToml(Path file) throws IOException {
        // A missing file is not created, so values keep their defaults; Forge writes one holding
        // them.
        if (!Files.isRegularFile(file)) {
            return Config.inMemory();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            return new TomlParser().parse(reader);
        }
    }
}
