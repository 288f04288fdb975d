precision mediump float;

// Shared by several filters: uFilter picks the look (vignette fixed).
// Sharp at (posX, posY), blurred further away.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float posX;      // focus point, 0..1 of the picture
uniform float posY;
uniform float radius;    // larger = smaller sharp area (2.2 by default)
uniform int uFilter;
const vec3 lum = vec3(0.299, 0.587, 0.114);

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
    if (uFilter == 4) {          // Retro: faded and warm
        c = c * 0.8 + vec3(0.12, 0.09, 0.04);
    } else if (uFilter == 5) {   // Georgia: warm and bright
        c = c * vec3(1.1, 1.02, 0.88) + 0.04;
    } else if (uFilter == 7) {   // Polaroid: soft contrast, cyan shadows
        c = c * 0.85 + vec3(0.06, 0.1, 0.1);
    } else if (uFilter == 9) {   // She: pink
        c *= vec3(1.1, 0.94, 1.04);
    } else if (uFilter == 10) {  // Mystery: dark, muted green
        c = mix(vec3(dot(c, lum)), c, 0.5) * vec3(0.85, 0.95, 0.85);
    } else if (uFilter == 11) {  // Foch: high-contrast black and white
        c = vec3((dot(c, lum) - 0.5) * 1.4 + 0.5);
    } else if (uFilter == 12) {  // Locky: high contrast
        c = (c - 0.5) * 1.3 + 0.5;
    } else if (uFilter == 13) {  // Toaster: burnt orange
        c = c * vec3(1.2, 0.95, 0.75) + vec3(0.05, 0.02, 0.0);
    } else if (uFilter == 14) {  // Quak: green-cyan
        c *= vec3(0.85, 1.05, 1.0);
    } else {
        gl_FragColor = color;
        return;
    }
    // Fixed vignette (corner radius 0.5): darkens towards the corners.
    c *= 1.0 - 0.7 * smoothstep(0.3, 0.8, distance(textureCoordinate, vec2(0.5)));
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);
}
