#version 330

layout(std140) uniform EvolutionUniforms {
    // The ShapeUniforms fields in order, four to a vec4 (see ShapeUniforms.write).
    vec4 Params[31];
};

in vec2 texCoord0;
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
    vec2 size = Params[0].xy;
    float smoothness = max(Params[0].z, 0.5);
    vec4 radius = Params[1];
    float thickness = Params[2].y;
    // The surface's squircle exponent, in the shape's extra value; none gives round corners.
    float exponent = Params[3].z > 0.0 ? Params[3].z : 2.0;
    vec2 p = (texCoord0 - 0.5) * size;
    // radius holds top-left, top-right, bottom-right, bottom-left.
    float d = roundedBox(p, size * 0.5, vec4(radius.y, radius.z, radius.x, radius.w), exponent);
    float alpha = 1.0 - smoothstep(-smoothness, smoothness, d);
    if (thickness > 0.0) alpha *= smoothstep(-thickness - smoothness, -thickness + smoothness, d);
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * alpha);
    if (color.a <= 0.0) discard;
    fragColor = color;
}
