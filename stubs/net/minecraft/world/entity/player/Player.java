// Stand-in for Minecraft's Player: a player entity, standing 1.8 blocks tall, with its chat.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    /** (host) The messages shown to this player. */
    public final List<Component> chat = new CopyOnWriteArrayList<>();
    private final String name;

    public Player(String name, UUID uuid, Level level) {
        super(uuid, level);
        this.name = name;
    }

    /** (host) The name the player joined with. */
    public String getName() {
        return name;
    }

    /** (host) The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public float getBbHeight() {
        return 1.8F;
    }

    public void displayClientMessage(Component message, boolean overlay) {
        chat.add(message);
    }
}
