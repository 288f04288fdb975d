precision mediump float;

// Luna: muted moonlight blue; temperature and tint shift it (0.5 = no shift;
// temperature above 0.5 warmer, tint above 0.5 more magenta).

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float temperature;
uniform float tint;
const vec3 lum = vec3(0.299, 0.587, 0.114);

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = mix(vec3(dot(c, lum)), c, 0.6) * vec3(0.92, 1.0, 1.1);
    c += vec3(1.0, 0.0, -1.0) * (temperature - 0.5) * 0.3;
    c += vec3(1.0, -1.0, 1.0) * (tint - 0.5) * 0.2;
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
