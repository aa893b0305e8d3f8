// Stand-in for the host's net.minecraft.client.Options: only what the mod calls (see README).
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /** Field of view in degrees. */
    public OptionInstance<Integer> fov() {
        return fov;
    }

    private final OptionInstance<net.minecraft.server.level.ParticleStatus> particles = new OptionInstance<>(net.minecraft.server.level.ParticleStatus.ALL);

    public OptionInstance<net.minecraft.server.level.ParticleStatus> particles() {
        return particles;
    }

    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);
    private final OptionInstance<Double> glintStrength = new OptionInstance<>(0.75);
    private final OptionInstance<TextureFilteringMethod> textureFiltering = new OptionInstance<>(TextureFilteringMethod.NONE);

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness.get();
    }

    public OptionInstance<Double> glintStrength() {
        return glintStrength;
    }

    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);

    /** The brightness option, from 0 (moody) to 1 (bright). */
    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<TextureFilteringMethod> textureFiltering() {
        return textureFiltering;
    }

    public final KeyMapping keyUp = new KeyMapping("key.forward", org.lwjgl.glfw.GLFW.GLFW_KEY_W);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT);
    public final KeyMapping keyUse = new KeyMapping("key.use", org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", org.lwjgl.glfw.GLFW.GLFW_KEY_TAB);
    /** The smooth (cinematic) camera: the mouse turns the player gradually. */
    public boolean smoothCamera;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    /** Render distance in chunks, as the stand-in host set it. */
    public int renderDistance = 12;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

}
