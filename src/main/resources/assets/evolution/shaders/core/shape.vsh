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
// The quad's slot in the EvoShapes block, in U (see GuiBatchRenderer.recordShapeQuad).
in vec2 UV0;
in vec4 Color;

// The place inside the quad, 0..1 from its top-left corner.
out vec2 texCoord0;
flat out int shapeSlot;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // Each quad's corners come as top-left, bottom-left, bottom-right, top-right.
    int corner = gl_VertexID % 4;
    texCoord0 = vec2(corner >= 2 ? 1.0 : 0.0, corner == 1 || corner == 2 ? 1.0 : 0.0);
    shapeSlot = int(UV0.x + 0.5);
    vertexColor = Color * ColorModulator;
}
