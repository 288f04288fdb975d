precision mediump float;

// Sahara: warm sandy, faded, with a vignette.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float uCornerRadius;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = c * vec3(1.0, 0.9, 0.72) + vec3(0.08, 0.06, 0.02);
    // Vignette sized by uCornerRadius: darkens towards the corners.
    c *= 1.0 - 0.7 * smoothstep(uCornerRadius - 0.2, uCornerRadius + 0.3, distance(textureCoordinate, vec2(0.5)));
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
