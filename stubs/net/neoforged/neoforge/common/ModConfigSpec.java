// Stand-in for NeoForge's ModConfigSpec: ranged values kept in a TOML file through night-config.
package net.neoforged.neoforge.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** (host) Reads the file, creating it or correcting invalid entries with the defaults. */
    public synchronized void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
        this.file = file;
        config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        config.load();
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            config.setComment(value.path, value.comment);
            // A missing, non-numeric or out-of-range entry is reset to its default here, whereas
            // NeoForge clamps an out-of-range number to the nearer bound.
            if (value.read(config.get(value.path)) == null) {
                config.set(value.path, value.defaultValue);
                corrected = true;
            }
        }
        if (corrected || !Files.exists(file)) config.save();
    }

    /** (host) The file this spec was loaded from. */
    public Path file() {
        return file;
    }

    public synchronized void save() {
        if (config != null) config.save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, comment, defaultValue, min, max));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public abstract static class ConfigValue<T extends Number & Comparable<T>> {
        final String path;
        final String comment;
        final T defaultValue;
        final T min;
        final T max;
        ModConfigSpec spec;

        ConfigValue(String path, String comment, T defaultValue, T min, T max) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        abstract T convert(Number number);

        /** The stored value if it is a number within range, else null. */
        T read(Object stored) {
            if (!(stored instanceof Number number)) return null;
            T value = convert(number);
            return value.compareTo(min) < 0 || value.compareTo(max) > 0 ? null : value;
        }

        public T get() {
            // Before load this stub returns the default, and set silently does nothing, whereas
            // NeoForge throws IllegalStateException when an unloaded config is read.
            synchronized (spec) {
                T value = spec.config == null ? null : read(spec.config.get(path));
                return value == null ? defaultValue : value;
            }
        }

        public void set(T value) {
            synchronized (spec) {
                if (spec.config != null) spec.config.set(path, value);
            }
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, min, max);
        }

        @Override
        Integer convert(Number number) {
            return number.intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, min, max);
        }

        @Override
        Double convert(Number number) {
            return number.doubleValue();
        }
    }
}
