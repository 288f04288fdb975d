/*
 * Applies the fragment shader from the raw resource luna_blur through the GLImageFilter base, with
 * a position (posX, posY), a radius, and temperature and tint uniforms. Only the position and
 * radius are adjustable; they are stored at construction and uploaded in onInit after five uniform
 * locations are looked up. setFilter sends all five values each time, using 0.5 for both
 * temperature and tint.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageLunaBlur extends GLImageFilter
{
    private int mGLUniformX;
    private int mGLUniformY;
    private int mGLUniformRadius;

    private int mGLUniformTemp;
    private int mGLUniformTint;


    private float radius;

    private  float mX;
    private float  mY;


    /**
     * Only the position and radius are parameters; temperature and tint have no constructor
     * argument.
     */
    public GLImageLunaBlur(float px, float py, float r, Context c) {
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
                , Utils.readRawFile(c,R.raw.luna_blur));
        mX = px;
        mY = py;
        radius = r;
    }

    public GLImageLunaBlur() {
        // Defaults are position 0.5, 0.5 and radius 2.2, read through Global.graphApp.
        this(0.5f, 0.5f, 2.2f, Global.graphApp);
    }

    @Override
    public void onInit() {
        super.onInit();

        mGLUniformX = GLES20.glGetUniformLocation(getProgram(), "posX");
        mGLUniformY = GLES20.glGetUniformLocation(getProgram(), "posY");
        mGLUniformRadius = GLES20.glGetUniformLocation(getProgram(), "radius");

        // These two uniforms are resolved alongside the blur uniforms so that setFilter can write
        // all five in one call.
        mGLUniformTemp = GLES20.glGetUniformLocation(getProgram(),"temperature");
        mGLUniformTint = GLES20.glGetUniformLocation(getProgram(),"tint");

        // Must follow all five lookups, since setFilter writes to each resolved location.
        setFilter(mX, mY, radius);
    }

    public void setFilter(float px, float py, float r) {
       mX = px;
       mY = py;
        radius = r;
        setFloat(mGLUniformX, px);
        setFloat(mGLUniformY, py);
        setFloat(mGLUniformRadius, r);

        // Temperature and tint are constants here, with no stored field, so every update resets
        // both to 0.5.
        setFloat(mGLUniformTemp,0.5f);
        setFloat(mGLUniformTint,0.5f);
    }
}
