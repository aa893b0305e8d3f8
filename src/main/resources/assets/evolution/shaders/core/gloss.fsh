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
    float position = Shapes[slot + 2].w;
    float width = max(Shapes[slot + 3].x, 0.001);
    vec2 direction = Shapes[slot + 10].xy;
    float inside = 1.0 - smoothstep(-0.5, 0.5, roundedBox((texCoord0 - 0.5) * size, size * 0.5, radius));
    // The band is centred at position along the direction (0 at the first corner, 1 at the far one).
    float along = dot(texCoord0, direction) / max(abs(direction.x) + abs(direction.y), 0.001);
    float band = 1.0 - smoothstep(0.0, width, abs(along - position));
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * band * inside);
    if (color.a <= 0.0) discard;
    fragColor = color;
}
