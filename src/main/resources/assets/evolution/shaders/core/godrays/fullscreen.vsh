#version 330

out vec2 texCoord;

// One triangle covering the screen, from the vertex index alone (draw(3, 1, 0, 0)).
void main() {
    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    texCoord = corner;
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
}
