// Stand-in for Minecraft's client, driven by the host: its main thread, the world it joined on a server,
// screens, keys and frames. Constructing it loads the mod on the client, as the game's start does.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** (host) The GUI-scaled window size. */
    public int guiWidth = 427;
    public int guiHeight = 240;
    /** (host) The loaded mod, as the mod list shows it. */
    public final ModContainer mod;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private ClientPacketListener connection;
    private MinecraftServer server;
    private ServerPlayer self;

    /** (host) Starts the client in a game directory; the calling thread becomes its main thread. */
    public Minecraft(Path gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory.toFile();
        mod = ModLoader.load(Dist.CLIENT);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    /** (host) Joins a world on the server (the integrated one) as the local player; returns its server side. */
    public ServerPlayer join(MinecraftServer server, String name, String level, double x, double y, double z) {
        Connection end = new Connection(false, true);
        connection = new ClientPacketListener(end);
        player = new LocalPlayer(name, Player.offlineId(name), null);
        end.context = new IPayloadContext.Of(player, connection, this::execute);
        this.server = server;
        self = server.join(name, end, level, x, y, z);
        syncLevel();
        return self;
    }

    /** (host) Leaves the world. */
    public void leave() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.leave(self);
        connection = null;
        player = null;
        level = null;
        self = null;
    }

    /** (host) One client tick; the integrated server ticks first. */
    public void tick() {
        if (self != null) server.tick();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        syncLevel();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (screen != null) screen.tick();
    }

    /** The client's level mirrors the dimension the local player is in on the server. */
    private void syncLevel() {
        if (self == null) return;
        if (level == null || level.source != self.serverLevel()) {
            level = new ClientLevel(self.serverLevel());
            player.setLevel(level);
        }
        level.sync(player, server.getPlayerList().getPlayers());
    }

    /** (host) Draws one frame: the level seen from the local player, the HUD, then the open screen. */
    public GuiGraphics render() {
        renderBuffers.bufferSource().drawn.clear();
        if (level != null && player != null) {
            Camera camera = new Camera(new Vec3(player.getX(), player.getY() + 1.62, player.getZ()), new Quaternionf());
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                    camera, new DeltaTracker(1.0F), new PoseStack()));
        }
        GuiGraphics graphics = new GuiGraphics(guiWidth, guiHeight);
        if (player != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (screen != null) screen.render(graphics, 0, 0, 1.0F);
        return graphics;
    }
}
