#version 330

layout(std140) uniform EvoShapes {
    // 90 slots of 11 vec4, as GuiBatchRenderer.writeShape lays them out: size and smoothness; radii;
    // corner smoothness, thickness, corner index, progress; fade, stripe width, shape kind, shape
    // extra; mask edges; mask fades; the TL, BL, TR, BR colours; gloss direction.
    vec4 Shapes[990];
};

in vec2 texCoord0;
flat in int shapeSlot;
in vec4 vertexColor;

out vec4 fragColor;

// Signed distance to a rounded box of half size b with per-corner radii r (tr, br, tl, bl order),
// its corners bent as a superellipse of exponent n (2 is a circle, higher is a squircle).
float roundedBox(vec2 p, vec2 b, vec4 r, float n) {
    r.xy = p.x > 0.0 ? r.xy : r.zw;
    r.x = p.y > 0.0 ? r.y : r.x;
    vec2 q = abs(p) - b + r.x;
    vec2 m = max(q, 0.0);
    return min(max(q.x, q.y), 0.0) + pow(pow(m.x, n) + pow(m.y, n), 1.0 / n) - r.x;
}

void main() {
    int slot = shapeSlot * 11;
    vec2 size = Shapes[slot].xy;
    float smoothness = max(Shapes[slot].z, 0.5);
    vec4 radius = Shapes[slot + 1];
    // A border is as thick as its thickness's size, whatever its sign; 0 fills the shape.
    float thickness = abs(Shapes[slot + 2].y);
    // The surface's squircle exponent, in the shape's extra value; none gives round corners.
    float exponent = Shapes[slot + 3].w > 0.0 ? Shapes[slot + 3].w : 2.0;
    vec2 p = (texCoord0 - 0.5) * size;
    // radius holds top-left, top-right, bottom-right, bottom-left.
    float d = roundedBox(p, size * 0.5, vec4(radius.y, radius.z, radius.x, radius.w), exponent);
    float alpha = 1.0 - smoothstep(-smoothness, smoothness, d);
    if (thickness > 0.0) alpha *= smoothstep(-thickness - smoothness, -thickness + smoothness, d);
    // A sweep (kind 3) lights the border only along its share of the perimeter (the stripe width),
    // from its phase (the progress) on; a place on the perimeter is its angle about the centre.
    if (int(Shapes[slot + 3].z + 0.5) == 3) {
        float along = fract(fract(atan(p.y, p.x) / 6.2831853) - Shapes[slot + 2].w);
        float share = Shapes[slot + 3].y;
        alpha *= smoothstep(0.0, 0.02, along) * (1.0 - smoothstep(share - 0.02, share, along));
    }
    // A ring (kind 4) lights only its progress share of the circle, from the top, clockwise on
    // screen (p.y runs down the quad, as the GUI's y does).
    if (int(Shapes[slot + 3].z + 0.5) == 4) {
        alpha *= 1.0 - step(Shapes[slot + 2].w, fract(atan(p.x, -p.y) / 6.2831853));
    }
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * alpha);
    // Not "<= 0.0": a NaN alpha (atan at the quad's centre) would pass it and be drawn.
    if (!(color.a > 0.0)) discard;
    fragColor = color;
}
