#version 330

uniform sampler2D Sampler0;

layout(std140) uniform EvolutionUniforms {
    // The ShapeUniforms fields in order, four to a vec4 (see ShapeUniforms.write).
    vec4 Params[31];
};

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

float median(vec3 v) {
    return max(min(v.r, v.g), min(max(v.r, v.g), v.b));
}

void main() {
    vec3 msd = texture(Sampler0, texCoord0).rgb;
    float distance = median(msd) - 0.5;
    float width = max(fwidth(distance), 1e-4);
    float alpha = clamp(distance / width + 0.5, 0.0, 1.0);
    vec4 color = vec4(vertexColor.rgb, vertexColor.a * alpha);
    if (color.a <= 0.0) discard;
    fragColor = color;
}
