#version 330

uniform sampler2D Bloom0;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(Bloom0, texCoord);
}
