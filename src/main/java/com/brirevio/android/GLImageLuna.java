/*
 * Applies the fragment shader from the raw resource luna, with two float uniforms, temperature and
 * tint, both defaulting to 0.5. The constructor stores both. onInit resolves the two uniform
 * locations and uploads them through setFilter. setFilter can change only the temperature, and
 * each call resends the tint from its stored field.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageLuna extends GLImageFilter
{
    private int mGLUniformTemp;
    private float uTemp;

    private int mGLUniformTint;
    private float uTint;

    public GLImageLuna() {
        // Defaults are temperature 0.5 and tint 0.5, with Global.graphApp as the context.
        this(0.5f, 0.5f, Global.graphApp);
    }

    public GLImageLuna(float temp, float tint, Context c) {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}"
                , Utils.readRawFile(c, R.raw.luna));
        uTemp = temp;
        // After construction nothing in this class changes the tint, so this value is the one
        // setFilter keeps sending.
        uTint = tint;
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLUniformTemp = GLES20.glGetUniformLocation(getProgram(), "temperature");
        mGLUniformTint = GLES20.glGetUniformLocation(getProgram(), "tint");
        // Runs after the lookups, so both uniforms receive their stored values on first use.
        setFilter(uTemp);
    }

    public void setFilter(float temp) {
        uTemp = temp;
        setFloat(mGLUniformTemp, temp);
        setFloat(mGLUniformTint,uTint);
    }
}
