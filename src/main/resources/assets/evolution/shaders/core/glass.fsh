#version 330

// The blurred half-size scene behind the pane.
uniform sampler2D Sampler0;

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
    float refraction = Params[19].y, bevelDepth = Params[19].z, bevelWidth = Params[19].w;
    float frost = Params[20].z, tint = Params[20].w;
    float contrast = Params[21].x, textLuma = Params[21].y, specular = Params[21].z;
    vec2 light = vec2(Params[21].w, Params[22].x);
    float dispersion = Params[22].y, rimGain = Params[22].z, depth = Params[22].w;
    vec2 span = Params[23].xy;

    vec2 p = (texCoord0 - 0.5) * size;
    float d = roundedBox(p, size * 0.5, radius);
    // 1 on the pane's edge, 0 past the bevel band (bevel width is a share of the shorter side).
    float edge = 1.0 - clamp(-d / max(bevelWidth * min(size.x, size.y), 1.0), 0.0, 1.0);
    // The position over the half size: 0 at the centre, 1 at the edges.
    vec2 outward = p / (size * 0.5);
    // Refraction shifts the scene sample inward, the bevel bends it more along the edge, and
    // dispersion splits the channels; the shift is in pane units (y down), span turns it into scene units (y up).
    vec2 texel = 1.0 / vec2(textureSize(Sampler0, 0));
    vec2 scene = gl_FragCoord.xy * texel * 0.5;
    vec2 shift = -outward * vec2(1.0, -1.0) * span * (refraction * 0.05 + bevelDepth * edge * 0.1);
    vec3 color = vec3(texture(Sampler0, scene + shift * (1.0 + dispersion)).r, texture(Sampler0, scene + shift).g,
            texture(Sampler0, scene + shift * (1.0 - dispersion)).b);
    // Frost blends toward a wider blur of the scene.
    vec3 frosted = (texture(Sampler0, scene + shift + texel * vec2(3.0, 3.0)).rgb + texture(Sampler0, scene + shift + texel * vec2(-3.0, 3.0)).rgb
            + texture(Sampler0, scene + shift + texel * vec2(3.0, -3.0)).rgb + texture(Sampler0, scene + shift + texel * vec2(-3.0, -3.0)).rgb) * 0.25;
    color = mix(color, frosted, frost);
    // Contrast pulls the backdrop away from the text's luma; tint darkens (negative) or lightens.
    color = mix(color, vec3(1.0 - textLuma), contrast * 0.5);
    color = tint < 0.0 ? color * (1.0 + tint) : mix(color, vec3(1.0), tint);
    // Depth shades the inside of the edge, the rim and the light's specular brighten it.
    color *= 1.0 - depth * edge * 0.5;
    color += vec3(rimGain * edge * edge + specular * max(dot(outward, light), 0.0) * edge) * 0.25;
    float alpha = vertexColor.a * (1.0 - smoothstep(-0.5, 0.5, d));
    if (alpha <= 0.0) discard;
    fragColor = vec4(color, alpha);
}
