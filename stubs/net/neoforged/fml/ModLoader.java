// Stand-in for FML's mod loading (host): finds the mod on the class path, constructs it and posts the setup events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private static ModContainer loaded;
    /** The classes registered on the game bus. */
    public static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();

    private ModLoader() {
    }

    /** Loads the mod once per game process on the given side and returns its container. */
    public static synchronized ModContainer load(Dist dist) {
        if (loaded != null) {
            if (FMLEnvironment.dist != dist) throw new IllegalStateException("Already loaded as " + FMLEnvironment.dist);
            return loaded;
        }
        FMLEnvironment.dist = dist;
        try {
            URL toml = ModLoader.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
            Config mods;
            try (var reader = new InputStreamReader(toml.openStream())) {
                mods = new TomlParser().parse(reader);
            }
            String modId = mods.<List<Config>>get("mods").get(0).get("modId");
            Component.loadLanguage(modId);
            Path root = Path.of(toml.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, ModLoader.class.getClassLoader()));
                }
            }
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId, modBus);
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    // Only a public constructor taking exactly (ModContainer, IEventBus) is used,
                    // and only the first mod listed in the TOML is loaded; FML accepts other
                    // constructor parameter sets and loads every listed mod.
                    type.getConstructor(ModContainer.class, IEventBus.class).newInstance(container, modBus);
                }
            }
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(dist)) {
                    NeoForge.EVENT_BUS.register(type);
                    SUBSCRIBERS.add(type);
                }
            }
            // No common or dedicated-server setup event is posted here, unlike FML, which posts
            // FMLCommonSetupEvent on every side before the side-specific setup event.
            modBus.post(new RegisterPayloadHandlersEvent());
            if (dist == Dist.CLIENT) {
                modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
                modBus.post(new FMLClientSetupEvent());
            }
            loaded = container;
            return container;
        } catch (IOException | URISyntaxException | ReflectiveOperationException error) {
            throw new IllegalStateException("Could not load the mod", error);
        }
    }
}
