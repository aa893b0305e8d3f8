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
    float spread = max(Params[10].x, 0.001);
    float intensity = Params[10].y;
    // The falloff's exponent, in the shape's extra value: lower is softer, higher is tighter.
    float exponent = Params[3].z > 0.0 ? Params[3].z : 1.0;
    // The quad reaches spread past the shape on every side; the glow fades over spread from its edge.
    float d = roundedBox((texCoord0 - 0.5) * size, size * 0.5 - spread, radius);
    float glow = pow(1.0 - clamp(abs(d) / spread, 0.0, 1.0), exponent) * intensity;
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * glow);
    if (color.a <= 0.0) discard;
    fragColor = color;
}
