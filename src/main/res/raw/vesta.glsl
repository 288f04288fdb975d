precision mediump float;

// Vesta: saturation (1.0 keeps the colours, 0.0 is grey).

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float saturation;
const vec3 lum = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = mix(vec3(dot(c, lum)), c, saturation);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
