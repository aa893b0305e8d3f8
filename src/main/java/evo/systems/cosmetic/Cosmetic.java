/*
 * One registered cosmetic: its name, id and type, the geometry JSON its model is parsed from, the
 * texture it is drawn with, an optional animation object, and the attachment point with the
 * scale, offset and rotation the attachment renderer applies. CosmeticRegistry fills it from a
 * definition; the renderers only read it.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;

public class Cosmetic {
    private final String name;
    private final int id;
    private final int type;

    private String modelJson;
    private Identifier texture;
    private JsonObject animation;

    /** Anchors on the body until the definition names another point. */
    private AttachmentPoint attachment = AttachmentPoint.BODY;
    private float scale = 1.0f;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    public Cosmetic(String name, int id, int type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }

    public String getName() { return name; }
    public int getId() { return id; }

    public String getModelJson() { return modelJson; }
    public void setModelJson(String modelJson) { this.modelJson = modelJson; }

    public Identifier getTexture() { return texture; }
    public void setTexture(Identifier texture) { this.texture = texture; }

    public JsonObject getAnimation() { return animation; }
    public void setAnimation(JsonObject animation) { this.animation = animation; }

    public AttachmentPoint getAttachment() { return attachment; }
    public void setAttachment(AttachmentPoint attachment) { this.attachment = attachment; }

    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }

    public float getOffsetX() { return offsetX; }
    public void setOffsetX(float offsetX) { this.offsetX = offsetX; }
    public float getOffsetY() { return offsetY; }
    public void setOffsetY(float offsetY) { this.offsetY = offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public void setOffsetZ(float offsetZ) { this.offsetZ = offsetZ; }

    public float getRotX() { return rotX; }
    public void setRotX(float rotX) { this.rotX = rotX; }
    public float getRotY() { return rotY; }
    public void setRotY(float rotY) { this.rotY = rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }
}
