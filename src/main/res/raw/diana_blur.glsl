precision mediump float;

// Diana: high contrast with a dark vignette.
// Sharp at (posX, posY), blurred further away.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float posX;      // focus point, 0..1 of the picture
uniform float posY;
uniform float radius;    // larger = smaller sharp area (2.2 by default)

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
    c = (c - 0.5) * 1.3 + 0.5;
    // Fixed vignette (corner radius 0.5): darkens towards the corners.
    c *= 1.0 - 0.7 * smoothstep(0.3, 0.8, distance(textureCoordinate, vec2(0.5)));
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
