// Stand-in for Minecraft's MinecraftServer, dedicated or integrated, driven by the host: its levels, players,
// queued work, commands, config and ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    /** (host) View distance in chunks. */
    public int viewDistance = 10;
    private final Map<String, ServerLevel> levels = new ConcurrentHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /** (host) The mod's server config, loaded from the world's serverconfig folder. */
    public final ModConfig config;

    /** (host) Starts a server for the world folder; a dedicated server loads the mod itself. */
    public MinecraftServer(Path worldDirectory, boolean dedicated) {
        ModContainer mod = ModLoader.load(dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        config = mod.configs.stream().filter(c -> c.getType() == ModConfig.Type.SERVER).findFirst().orElseThrow();
        config.load(worldDirectory.resolve("serverconfig"));
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** (host) A dimension by name, e.g. overworld or the_nether. */
    public ServerLevel level(String name) {
        return levels.computeIfAbsent(name, key -> new ServerLevel(this, key));
    }

    /** (host) A client logs in over its end of a new connection. */
    public ServerPlayer join(String name, Connection client, String level, double x, double y, double z) {
        Connection end = new Connection(true, true);
        Connection.link(client, end);
        ServerPlayer player = new ServerPlayer(name, Player.offlineId(name), level(level), end);
        end.context = new IPayloadContext.Of(player, player.connection, this::execute);
        player.setPos(x, y, z);
        playerList.getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** (host) The player logs out. */
    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayers().remove(player);
        player.connection.getConnection().disconnect();
    }

    /** (host) The player goes through a portal. */
    public void changeDimension(ServerPlayer player, String level) {
        player.setLevel(level(level));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }

    /** (host) One tick: queued work, entity tracking, then the tick event. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        List<ServerPlayer> players = playerList.getPlayers();
        for (ServerPlayer viewer : players) {
            for (ServerPlayer target : List.copyOf(viewer.tracking)) {
                if (!tracks(viewer, target)) {
                    viewer.tracking.remove(target);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(viewer, target));
                }
            }
            players.stream().filter(target -> tracks(viewer, target)).forEach(viewer.tracking::add);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    private boolean tracks(ServerPlayer viewer, ServerPlayer target) {
        return target != viewer && playerList.getPlayers().contains(target) && target.level() == viewer.level()
                && viewer.getChunkTrackingView().contains(target.chunkPosition());
    }

    /** (host) Runs a typed command; a refusal is shown to the source. */
    public void runCommand(String line, CommandSourceStack source) {
        try {
            commands.execute(line, source);
        } catch (IllegalArgumentException refused) {
            source.sendFailure(Component.literal(refused.getMessage()));
        }
    }

    /** (host) The console, with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /** (host) Stops the server: the stopping event, then every player is logged out. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.getPlayers().forEach(this::leave);
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
