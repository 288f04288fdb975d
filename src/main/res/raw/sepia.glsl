precision mediump float;

// Sepia toning.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = vec3(dot(c, vec3(0.393, 0.769, 0.189)),
             dot(c, vec3(0.349, 0.686, 0.168)),
             dot(c, vec3(0.272, 0.534, 0.131)));
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
