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

// Signed distance to a rounded box of half size b and corner radius r.
float roundedBox(vec2 p, vec2 b, float r) {
    vec2 q = abs(p) - b + r;
    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
}

void main() {
    int slot = shapeSlot * 11;
    vec2 size = Shapes[slot].xy;
    vec4 radii = Shapes[slot + 1];
    float radius = max(max(radii.x, radii.y), max(radii.z, radii.w));
    // The spread, handed as the thickness; the intensity is in the colour's alpha.
    float spread = max(Shapes[slot + 2].y, 0.001);
    // The falloff's exponent, in the shape's extra value: lower is softer, higher is tighter.
    float exponent = Shapes[slot + 3].w > 0.0 ? Shapes[slot + 3].w : 1.0;
    // The quad reaches spread past the shape on every side; the glow fades over spread outside its edge.
    float d = roundedBox((texCoord0 - 0.5) * size, size * 0.5 - spread, radius);
    float glow = pow(1.0 - clamp(d / spread, 0.0, 1.0), exponent) * smoothstep(-0.5, 0.5, d);
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * glow);
    if (color.a <= 0.0) discard;
    fragColor = color;
}
