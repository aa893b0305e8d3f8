#version 330

uniform sampler2D SourceTex;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(SourceTex, texCoord);
}
