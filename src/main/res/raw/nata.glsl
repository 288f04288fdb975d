precision mediump float;

// Nata: faded (less saturation, lifted blacks).

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
const vec3 lum = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = mix(vec3(dot(c, lum)), c, 0.7);
    c = c * 0.8 + 0.12;
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
