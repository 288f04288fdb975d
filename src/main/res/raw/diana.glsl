precision mediump float;

// Diana: high contrast with a dark vignette.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = (c - 0.5) * 1.3 + 0.5;
    // Fixed vignette (corner radius 0.5): darkens towards the corners.
    c *= 1.0 - 0.7 * smoothstep(0.3, 0.8, distance(textureCoordinate, vec2(0.5)));
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
