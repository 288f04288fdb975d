precision mediump float;

// Vintage: desaturated, yellowed, lifted blacks.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
const vec3 lum = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = mix(vec3(dot(c, lum)), c, 0.5) * vec3(1.05, 0.95, 0.75) + vec3(0.06, 0.05, 0.02);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
