// Stand-in for Minecraft's Component: literal or translated text, resolved from the loaded lang file (gson).
package net.minecraft.network.chat;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParser;

public final class Component {
    private static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;

    private Component(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** (host) Adds a mod's assets/<modId>/lang/en_us.json to the language, as the game's resource manager does. */
    public static void loadLanguage(String modId) {
        var stream = Component.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json");
        if (stream == null) return;
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(entry -> LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static Component empty() {
        return literal("");
    }

    public static Component literal(String text) {
        return new Component(text, null, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, null, args);
    }

    public static Component translatableWithFallback(String key, String fallback, Object... args) {
        return new Component(null, key, fallback, args);
    }

    public String getString() {
        if (key == null) return text;
        String pattern = LANGUAGE.getOrDefault(key, fallback == null ? key : fallback);
        Object[] values = Arrays.stream(args).map(arg -> arg instanceof Component c ? c.getString() : String.valueOf(arg)).toArray();
        // Uses String.format, which throws on a malformed pattern and accepts more conversions
        // than the %s and %1$s placeholders that Minecraft's translations fill.
        return String.format(pattern, values);
    }

    @Override
    public String toString() {
        return getString();
    }
}
