precision mediump float;

// Hera: bright and cool.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = c * vec3(0.9, 1.0, 1.12) + 0.04;
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
