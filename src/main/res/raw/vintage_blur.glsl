precision mediump float;

// Vintage: desaturated, yellowed, lifted blacks.
// Sharp at (posX, posY), blurred further away.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float posX;      // focus point, 0..1 of the picture
uniform float posY;
uniform float radius;    // larger = smaller sharp area (2.2 by default)
const vec3 lum = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 sharp = texture2D(inputImageTexture, textureCoordinate);
    vec4 blurred = vec4(0.0);
    for (int i = -2; i <= 2; i++) {
        for (int j = -2; j <= 2; j++) {
            blurred += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * 0.004);
        }
    }
    blurred /= 25.0;
    float d = distance(textureCoordinate, vec2(posX, posY)) * radius;
    vec4 color = mix(sharp, blurred, smoothstep(0.2, 0.8, d));
    vec3 c = color.rgb;
    c = mix(vec3(dot(c, lum)), c, 0.5) * vec3(1.05, 0.95, 0.75) + vec3(0.06, 0.05, 0.02);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
