#version 150

// Params: strength, night weight, heat weight, cold weight. Fx: frame (negative for the friendly theme), aspect, 1/w, 1/h.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform vec4 Params;
uniform vec4 Fx;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 scene = texture(Sampler0, texCoord).rgb;
    vec4 heat = texture(Sampler1, texCoord);
    float luma = dot(scene, vec3(0.299, 0.587, 0.114));
    float frame = abs(Fx.x);
    float grain = fract(sin(dot(texCoord + frame * 0.013, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
    float lit = clamp(pow(luma, 0.45) * 1.6 + grain * 0.04, 0.0, 1.0);
    vec3 night = vec3(0.25, 1.0, 0.45) * lit;
    float h = heat.a * heat.r;
    vec3 thermal = mix(vec3(0.05, 0.08, 0.25) * (0.4 + luma), mix(vec3(1.0, 0.35, 0.05), vec3(1.0, 1.0, 0.8), h), step(0.01, h) * h);
    vec3 cold = vec3(0.35, 0.6, 1.0) * luma;
    float sum = max(Params.y + Params.z + Params.w, 0.001);
    vec3 fx = (night * Params.y + thermal * Params.z + cold * Params.w) / sum;
    fragColor = vec4(mix(scene, fx, clamp(Params.x, 0.0, 1.0)), 1.0);
}
