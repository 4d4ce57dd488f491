// Stand-in for FML's ModConfig: a registered config spec and the file it is kept in.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        CLIENT,
        SERVER
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    /** (host) Loads the file in the given folder, e.g. a world's serverconfig. */
    public void load(Path folder) {
        spec.load(folder.resolve(container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }

    /** (host) Re-reads the file after an edit and tells the mod, as the config watcher does. */
    public void reload() {
        spec.load(spec.file());
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }
}
