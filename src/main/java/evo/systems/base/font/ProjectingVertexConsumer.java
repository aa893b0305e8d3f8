/*
 * Wraps a VertexConsumer and moves each vertex from a 2D plane in 3D space onto the GUI surface
 * before forwarding it. The caller must call setFrame for the matrices and screen size, setPlane
 * for the text plane, and bind for the target consumer, all before adding vertices. All other
 * vertex attributes pass straight through to the delegate.
 */
package evo.systems.base.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ProjectingVertexConsumer implements VertexConsumer {

  private static final float MIN_CLIP_W = 0.05f;
  private static final float NDC_CENTER = 0.5f;
  private static final float NDC_HALF_RANGE = 0.5f;
  private static final int QUAD_VERTICES = 4;

  /**
   * Scratch vectors are reused on every call, so one instance must not be used by two threads at
   * once.
   */
  private final Matrix4f viewProjection = new Matrix4f();
  private final Matrix4f pose = new Matrix4f();
  private final Vector4f clip = new Vector4f();
  private final Vector3f screen = new Vector3f();
  private final Vector3f origin = new Vector3f();
  private final Vector3f right = new Vector3f();
  private final Vector3f down = new Vector3f();
  /** Where the current glyph quad's first vertex went, and whether a vertex of that quad failed. */
  private final Vector3f quadStart = new Vector3f();
  private int quadVertex;
  private boolean quadCulled;
  private float guiWidth;
  private float guiHeight;
  private VertexConsumer delegate;

  public void setFrame(Matrix4f camera, Matrix4f projection, Matrix4f pose, float width, float height) {
    // JOML mul multiplies on the right, so the stored matrix is projection times camera.
    this.viewProjection.set(projection).mul(camera);
    this.pose.set(pose);
    this.guiWidth = width;
    this.guiHeight = height;
  }

  public void setPlane(float x, float y, float z, Vector3f u, Vector3f v) {
    this.origin.set(x, y, z);
    this.right.set(u);
    this.down.set(v);
  }

  /**
   * Maps plane coordinates (u, v) to GUI coordinates. The world point is origin + right * u + down
   * * v. It goes through viewProjection, then the perspective divide, then NDC x and y are mapped
   * to [0, width] and [0, height], with y flipped because GUI y grows downward. For example,
   * clip.x / w = 0 lands at width / 2. Points with w below 0.05, behind or very close to the
   * camera, return false and leave out unchanged.
   */
  public boolean project(float u, float v, Vector3f out) {
    float wx = origin.x + right.x * u + down.x * v;
    float wy = origin.y + right.y * u + down.y * v;
    float wz = origin.z + right.z * u + down.z * v;
    viewProjection.transform(clip.set(wx, wy, wz, 1.0f));
    if (clip.w < MIN_CLIP_W) return false;
    out.set(
        (NDC_CENTER + NDC_HALF_RANGE * clip.x / clip.w) * guiWidth,
        (NDC_CENTER - NDC_HALF_RANGE * clip.y / clip.w) * guiHeight,
        0.0f);
    // The pose is applied last, in GUI space, so the caller's GUI transform still affects the
    // projected text.
    pose.transformPosition(out);
    return true;
  }

  void bind(VertexConsumer delegate) {
    this.delegate = delegate;
  }

  /**
   * Incoming x and y are treated as plane coordinates, z is discarded, and output depth is always
   * 0. Vertices come as glyph quads of four: from a vertex that cannot be projected to the quad's
   * end, each goes where the quad's first vertex went, so the glyph is culled there instead of
   * stretching to a stale position.
   */
  @Override
  public VertexConsumer addVertex(float x, float y, float z) {
    boolean projected = project(x, y, screen);
    if (quadVertex == 0) quadStart.set(screen);
    quadCulled = !projected || quadCulled && quadVertex != 0;
    if (quadCulled) screen.set(quadStart);
    quadVertex = (quadVertex + 1) % QUAD_VERTICES;
    delegate.addVertex(screen.x, screen.y, 0.0f);
    return this;
  }

  @Override
  public VertexConsumer setColor(int red, int green, int blue, int alpha) {
    delegate.setColor(red, green, blue, alpha);
    return this;
  }

  @Override
  public VertexConsumer setColor(int color) {
    delegate.setColor(color);
    return this;
  }

  @Override
  public VertexConsumer setUv(float u, float v) {
    delegate.setUv(u, v);
    return this;
  }

  @Override
  public VertexConsumer setUv1(int u, int v) {
    delegate.setUv1(u, v);
    return this;
  }

  @Override
  public VertexConsumer setUv2(int u, int v) {
    delegate.setUv2(u, v);
    return this;
  }

  @Override
  public VertexConsumer setNormal(float x, float y, float z) {
    delegate.setNormal(x, y, z);
    return this;
  }

  @Override
  public VertexConsumer setLineWidth(float width) {
    delegate.setLineWidth(width);
    return this;
  }
}
