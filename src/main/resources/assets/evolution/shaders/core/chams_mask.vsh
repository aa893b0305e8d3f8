#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

out vec2 texCoord0;
out vec4 vertexColor;
out float heightFraction;

void main() {
    vec4 world = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * world;
    texCoord0 = UV0;
    vertexColor = Color * ColorModulator;
    // ModelOffset.x and y carry the gradient anchor and span (see ChamsRecorder).
    heightFraction = clamp((Position.y - ModelOffset.x) / max(ModelOffset.y, 0.05), 0.0, 1.0);
}
