precision mediump float;

// Fortuna: warm, golden.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c *= vec3(1.15, 1.05, 0.85);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
