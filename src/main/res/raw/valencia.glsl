precision mediump float;

// Valencia: brighter, slightly warm, a little more contrast.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = (c - 0.5) * 1.1 + 0.55;
    c *= vec3(1.05, 1.0, 0.92);
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
