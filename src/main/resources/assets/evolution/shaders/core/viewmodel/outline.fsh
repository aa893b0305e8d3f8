#version 330

uniform sampler2D MaskTex;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(MaskTex, texCoord);
}
