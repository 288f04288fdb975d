/*
 * Applies the shader stored in the raw resource diana_blur, through the GLImageFilter base, with
 * the usual pass-through vertex shader. Position and radius are kept in fields until onInit has a
 * program and the locations of the posX, posY and radius uniforms. onInit then uploads them by
 * calling setFilter, which also serves later updates. Each update stores the values first, so they
 * survive a later call to onInit.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.brirevio.android.utils.Utils;

public class GLImageDianaBlur extends GLImageFilter
{
    private int mGLUniformX;
    private int mGLUniformY;
    private int mGLUniformRadius;

    private float radius;

    private  float mX;
    private float  mY;


    public GLImageDianaBlur(float px, float py, float r, Context context) {
        // The vertex shader copies position to gl_Position and forwards the texture coordinate's
        // xy to the fragment stage.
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
                ,Utils.readRawFile(context,R.raw.diana_blur));
        mX = px;
        mY = py;
        radius = r;
    }

    public GLImageDianaBlur(){
        // Defaults are position 0.5, 0.5 and radius 2.2, read with Global.graphApp as the context.
        this(0.5f,0.5f,2.2f, Global.graphApp);
    }
    @Override
    public void onInit() {
        super.onInit();

        mGLUniformX =   GLES20.glGetUniformLocation(getProgram(),"posX");
        mGLUniformY =   GLES20.glGetUniformLocation(getProgram(),"posY");
        mGLUniformRadius =  GLES20.glGetUniformLocation(getProgram(),"radius");

        // The uniform locations must exist before any value is written, so this call stays last in
        // onInit.
        setFilter(mX,mY,radius);
    }

    public void setFilter(float px, float py, float r) {
        mX = px;
        mY = py;
        radius = r;
        // Debug log of the position only; the radius is not included.
        Log.d("GPUINBF",":::::"+px+","+py);
        setFloat(mGLUniformX,px);
        setFloat(mGLUniformY,py);
        setFloat(mGLUniformRadius,r);
    }
}
