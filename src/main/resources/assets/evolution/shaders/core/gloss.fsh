#version 330

layout(std140) uniform EvolutionUniforms {
    // The ShapeUniforms fields in order, four to a vec4 (see ShapeUniforms.write).
    vec4 Params[31];
};

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// Signed distance to a rounded box of half size b and corner radius r.
float roundedBox(vec2 p, vec2 b, float r) {
    vec2 q = abs(p) - b + r;
    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
}

void main() {
    vec2 size = Params[0].xy;
    float radius = max(max(Params[1].x, Params[1].y), max(Params[1].z, Params[1].w));
    float position = Params[2].w;
    float width = max(Params[3].x, 0.001);
    vec2 direction = Params[23].zw;
    float inside = 1.0 - smoothstep(-0.5, 0.5, roundedBox((texCoord0 - 0.5) * size, size * 0.5, radius));
    // The band is centred at position along the direction (0 at the first corner, 1 at the far one).
    float along = dot(texCoord0, direction) / max(abs(direction.x) + abs(direction.y), 0.001);
    float band = 1.0 - smoothstep(0.0, width, abs(along - position));
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * band * inside);
    if (color.a <= 0.0) discard;
    fragColor = color;
}
