/*
 * Selects variant 5 of the shared fragment shader in the raw resource filters by writing that
 * integer to uFilter, with one adjustable float, uCornerRadius, defaulting to 0.5. The constructor
 * keeps the radius. onInit looks up both uniform locations and uploads the radius and the selector
 * together through setFilter.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageGeorgia extends GLImageFilter
{
    private int mGLUniformCornerRadius;
    private float uCornerRadius;

    private int mGLUniformFilter;

    public GLImageGeorgia() {
        // Defaults to a corner radius of 0.5 and reads the shader through Global.graphApp.
        this(0.5f, Global.graphApp);
    }

    public GLImageGeorgia(float cornerRadius, Context c) {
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
                , Utils.readRawFile(c, R.raw.filters));
        uCornerRadius = cornerRadius;
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLUniformCornerRadius = GLES20.glGetUniformLocation(getProgram(), "uCornerRadius");
        mGLUniformFilter = GLES20.glGetUniformLocation(getProgram(), "uFilter");
        // Must follow the two lookups, otherwise the values would be written before their
        // locations are known.
        setFilter(uCornerRadius);
    }

    public void setFilter(float cornerRadius) {
        uCornerRadius = cornerRadius;
        setFloat(mGLUniformCornerRadius, cornerRadius);
        // The integer 5 is what sets this class apart from the other classes built on the same
        // filters source.
        setInt(mGLUniformFilter,5);
    }
}
