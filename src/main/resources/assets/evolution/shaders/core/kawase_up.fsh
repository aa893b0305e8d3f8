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
    // Params[12] holds the texel size (resolution) and the pass offset, in ShapeUniforms order.
    vec2 texel = Params[12].xy;
    float offset = Params[12].z;
    vec4 sum = texture(Sampler0, texCoord0) * 4.0;
    sum += texture(Sampler0, texCoord0 + vec2(-1.0, -1.0) * texel * offset);
    sum += texture(Sampler0, texCoord0 + vec2(1.0, -1.0) * texel * offset);
    sum += texture(Sampler0, texCoord0 + vec2(-1.0, 1.0) * texel * offset);
    sum += texture(Sampler0, texCoord0 + vec2(1.0, 1.0) * texel * offset);
    fragColor = sum / 8.0 * vertexColor;
}
