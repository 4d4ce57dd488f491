// Stand-in for Minecraft's ClientLevel: the players a client sees in its dimension, mirrored from the server.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ClientLevel extends Level {
    /** (host) The server dimension this level mirrors. */
    public final ServerLevel source;
    private final Map<UUID, Player> players = new LinkedHashMap<>();

    public ClientLevel(ServerLevel source) {
        this.source = source;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public List<Player> players() {
        // Returns an unmodifiable copy here, while Minecraft's ClientLevel.players returns its
        // live player list.
        return List.copyOf(players.values());
    }

    public Player getPlayerByUUID(UUID id) {
        return players.get(id);
    }

    /** (host) Copies positions from the server; a player gone from this dimension leaves the level. */
    public void sync(LocalPlayer local, List<ServerPlayer> online) {
        List<ServerPlayer> here = online.stream().filter(player -> player.level() == source).toList();
        for (ServerPlayer from : here) {
            Player mirror = players.computeIfAbsent(from.getUUID(),
                    id -> id.equals(local.getUUID()) ? local : new Player(from.getName(), id, this));
            mirror.setPos(from.getX(), from.getY(), from.getZ());
        }
        Set<UUID> present = here.stream().map(ServerPlayer::getUUID).collect(Collectors.toSet());
        for (Player gone : players()) {
            if (!present.contains(gone.getUUID())) {
                players.remove(gone.getUUID());
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(gone, this));
            }
        }
    }
}
