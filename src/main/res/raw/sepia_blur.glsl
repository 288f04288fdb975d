precision mediump float;

// Sepia toning.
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
    c = vec3(dot(c, vec3(0.393, 0.769, 0.189)),
             dot(c, vec3(0.349, 0.686, 0.168)),
             dot(c, vec3(0.272, 0.534, 0.131)));
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
