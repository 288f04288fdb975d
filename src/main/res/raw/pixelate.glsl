precision mediump float;

// Pixelate: blocks 1/64 of the picture wide, each the colour at its centre.

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    vec2 uv = (floor(textureCoordinate * 64.0) + 0.5) / 64.0;
    gl_FragColor = texture2D(inputImageTexture, uv);
}
