precision mediump float;

// Grey: luminance only.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
const vec3 lum = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = vec3(dot(c, lum));
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
