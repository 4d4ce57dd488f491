/*
 * Builds a client options screen for the webcam feature. `init` lays out a grid of buttons whose
 * press handlers call `WebcamManager` or `ClientSettings`. `updateButtons` rewrites every label
 * and enabled flag from current state at `init`, on each tick and after a device change, so the
 * buttons follow state that changes elsewhere. `render` adds the title and three status lines,
 * shortening long ones and showing the full text as a hover tooltip. Settings are saved once per
 * close: by `onClose`, which reports a failure in chat, or else by `removed`.
 */
package com.example.camerafigsmod;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class WebcamConfigScreen extends Screen {
    /**
     * Screen to return to when closing; null with the no-argument constructor, in which case
     * closing passes null to `setScreen`.
     */
    private final Screen parent;
    private Button cameraButton;
    private Button refreshButton;
    private Button deviceButton;
    private Button shapeButton;
    private Button scaleButton;
    private Button fpsButton;
    private Button previewButton;
    private Button othersButton;
    private int top;
    /**
     * Set by `onClose` so that `removed`, reached through its `setScreen` call, does not save a
     * second time.
     */
    private boolean closeHandled;

    public WebcamConfigScreen() {
        this(null);
    }

    public WebcamConfigScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Left edge of a 310-pixel column centred on the screen: width 320 gives 5, so buttons
        // span 5 to 315.
        int left = this.width / 2 - 155;
        // Centres a 196-pixel block but never above y=40, leaving room for the title at top-29 and
        // the status at top-15; height 240 gives (240-196)/2=22, raised to 40.
        this.top = Math.max(40, (this.height - 196) / 2);
        this.cameraButton = this.button(left, this.top, 204, button -> WebcamManager.toggle(), "camera.tooltip");
        this.refreshButton = this.button(left + 210, this.top, 100, button -> WebcamManager.discoverDevices(), "refresh.tooltip");
        this.deviceButton = this.button(left, this.top + 24, 310, button -> this.cycleDevice(), "device.tooltip");
        this.shapeButton = this.button(left, this.top + 48, 152, button -> ClientSettings.setCircle(!ClientSettings.get().circle()), "shape.tooltip");
        this.scaleButton = this.button(left + 158, this.top + 48, 152, button -> {
            float scale = ClientSettings.get().scale();
            // Cycles 0.6 → 1.0 → 1.4 → 0.6 by exact float comparison; any other stored value goes
            // to 0.6.
            ClientSettings.setScale(scale == 0.6F ? 1.0F : scale == 1.0F ? 1.4F : 0.6F);
        }, "scale.tooltip");
        this.fpsButton = this.button(left, this.top + 72, 152, button -> {
            int fps = ClientSettings.get().fps();
            // Cycles 10 → 15 → 30 → 10; any other stored rate goes to 10.
            ClientSettings.setFps(fps == 10 ? 15 : fps == 15 ? 30 : 10);
        }, "fps.tooltip");
        this.previewButton = this.button(left + 158, this.top + 72, 152, button -> ClientSettings.setPreview(!ClientSettings.get().preview()), "preview.tooltip");
        this.othersButton = this.button(left, this.top + 96, 310, button -> ClientSettings.setShowOthers(!ClientSettings.get().showOthers()), "others.tooltip");
        // Done sits at top+164, below the status lines drawn at top+123 and top+138.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose()).bounds(this.width / 2 - 100, this.top + 164, 200, 20).build());
        WebcamManager.discoverDevices();
        // Buttons were created with empty labels, so this fills them before the first frame.
        this.updateButtons();
    }

    /**
     * Every option button is 20 pixels high with an empty message that `updateButtons` replaces.
     */
    private Button button(int x, int y, int width, Button.OnPress action, String tooltip) {
        return this.addRenderableWidget(Button.builder(Component.empty(), action).bounds(x, y, width, 20).tooltip(Tooltip.create(text(tooltip))).build());
    }

    /**
     * Moves to the next listed device, wrapping around. With [A,B,C] and saved C: (2+1)%3=0 picks
     * A; a saved name not in the list gives indexOf -1, so the first device.
     */
    private void cycleDevice() {
        List<String> devices = WebcamManager.availableDevices();
        // The empty check also keeps the modulo below from dividing by zero.
        if (devices.isEmpty() || WebcamManager.isDiscovering() || WebcamManager.isBusy()) return;
        int next = (devices.indexOf(ClientSettings.get().deviceName()) + 1) % devices.size();
        String name = devices.get(next);
        // With one device that is already selected, nothing changes and no restart happens.
        if (name.equals(ClientSettings.get().deviceName())) return;
        ClientSettings.setDeviceName(name);
        // Restarts only a running camera; a stopped one just keeps the new name for later.
        if (WebcamManager.isRunning()) WebcamManager.restart();
        this.updateButtons();
    }

    @Override
    public void tick() {
        super.tick();
        this.updateButtons();
    }

    private void updateButtons() {
        var settings = ClientSettings.get();
        boolean busy = WebcamManager.isBusy();
        var state = WebcamManager.state();
        boolean starting = state == CameraLifecycle.State.STARTING;
        boolean stopping = state == CameraLifecycle.State.STOPPING;
        // STARTING and STOPPING count as stoppable, so the camera button stays usable while `busy`
        // during a transition.
        boolean canStop = starting || stopping || state == CameraLifecycle.State.RUNNING;
        this.cameraButton.setMessage(text(starting ? "camera.cancel" : stopping ? "camera.keep_off" : canStop ? "camera.off" : "camera.on"));
        // Turning the camera on also needs a player, i.e. a loaded world.
        this.cameraButton.active = canStop || (!busy && this.minecraft.player != null);
        this.refreshButton.setMessage(text(WebcamManager.isDiscovering() ? "refresh.busy" : "refresh"));
        this.refreshButton.active = !busy && !WebcamManager.isDiscovering();
        var devices = WebcamManager.availableDevices();
        String name = settings.deviceName();
        Component selection = name.isEmpty() ? text("device.none") : Component.literal(name);
        // The missing label waits until discovery finishes, so a saved device is not flagged while
        // the list is still being rebuilt.
        if (!name.isEmpty() && !devices.contains(name) && !WebcamManager.isDiscovering()) selection = text("device.missing", name);
        this.deviceButton.setMessage(text("device", selection));
        this.deviceButton.active = !busy && !WebcamManager.isDiscovering() && !devices.isEmpty();
        this.shapeButton.setMessage(text("shape", text(settings.circle() ? "shape.circle" : "shape.rectangle")));
        // Only exactly 0.6 and 1.4 get their own labels; every other value, 1.0 included, reads as
        // medium.
        String scale = settings.scale() == 0.6F ? "small" : settings.scale() == 1.4F ? "large" : "medium";
        this.scaleButton.setMessage(text("scale", text("scale." + scale)));
        this.fpsButton.setMessage(text("fps", settings.fps()));
        this.previewButton.setMessage(text("preview", onOff(settings.preview())));
        this.othersButton.setMessage(text("others", onOff(settings.showOthers())));
    }

    private static Component onOff(boolean enabled) {
        return text(enabled ? "on" : "off");
    }

    /**
     * All keys share the screen.camerafigsmod. prefix; args fill the translation's placeholders.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("screen.camerafigsmod." + key, args);
    }

    @Override
    public void onClose() {
        // Set before `setScreen` below, which calls `removed` on this screen.
        this.closeHandled = true;
        boolean saved = ClientSettings.save();
        // Without a player there is no chat; the storage-error line drawn by `render` still shows
        // the failure.
        if (!saved && this.minecraft.player != null) {
            this.minecraft.player.displayClientMessage(text("save_failed"), false);
        }
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Covers removal that skipped `onClose`, e.g. another screen replacing this one; a failed
        // save here is not reported in chat.
        if (!this.closeHandled) ClientSettings.save();
        super.removed();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.top - 29, 0xFFFFFF);
        Component status = this.minecraft.player == null ? text("world_required") : WebcamManager.statusMessage();
        this.drawStatus(graphics, status, this.top - 15, WebcamManager.state() == CameraLifecycle.State.ERROR ? 0xFF8888 : 0xCCCCCC, mouseX, mouseY);
        this.drawStatus(graphics, text("effective_fps", WebcamManager.effectiveFps()), this.top + 123, 0xCCCCCC, mouseX, mouseY);
        // A storage error takes priority over the discovery message on the bottom line.
        Component detail = ClientSettings.hasStorageError() ? text("save_failed") : WebcamManager.discoveryMessage();
        this.drawStatus(graphics, detail, this.top + 138, ClientSettings.hasStorageError() ? 0xFF8888 : 0xAAAAAA, mouseX, mouseY);
    }

    /**
     * Draws one centred status line; a null message draws as an empty string.
     */
    private void drawStatus(GuiGraphics graphics, Component message, int y, int color, int mouseX, int mouseY) {
        String value = message == null ? "" : message.getString();
        // Text over the 310-pixel column width is cut to 298 pixels plus "...", and hovering the
        // line's 10-pixel band inside the column shows the full message.
        if (this.font.width(value) > 310) {
            value = this.font.plainSubstrByWidth(value, 298) + "...";
            int left = this.width / 2 - 155;
            if (mouseX >= left && mouseX <= this.width / 2 + 155 && mouseY >= y && mouseY < y + 10) this.setTooltipForNextRenderPass(message);
        }
        graphics.drawCenteredString(this.font, value, this.width / 2, y, color);
    }
}
