#version 330

uniform sampler2D Sampler0;

layout(std140) uniform EvolutionUniforms {
    // The ShapeUniforms fields in order, four to a vec4 (see ShapeUniforms.write).
    vec4 Params[31];
};

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec2 size = Params[0].xy;
    float radius = max(max(Params[1].x, Params[1].y), max(Params[1].z, Params[1].w));
    vec2 p = abs((texCoord0 - 0.5) * size) - size * 0.5 + radius;
    float d = length(max(p, 0.0)) - radius;
    float alpha = 1.0 - smoothstep(-0.5, 0.5, d);
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    color.a *= alpha;
    if (color.a <= 0.0) discard;
    fragColor = color;
}
