#version 330

uniform sampler2D Source;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(Source, texCoord);
}
