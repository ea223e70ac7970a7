/*
 * Holds GLSL ES source strings for three shader pairs used with ShaderProgram's constructor. The
 * first is a single-texture sphere whose vertex shader can flip V (v becomes 1 minus v when
 * flip_vertical is true). The second samples an external OES texture, which suits video frames.
 * The third uses two textures and, per fragment, picks the left sampler when the interpolated
 * model x is at least zero and the right sampler otherwise. The uniform and attribute names in
 * these strings must match the names passed to ShaderProgram's enable and set methods: enabling an
 * unknown name throws, and setting one that was never enabled returns false.
 */
package com.velralio.view360.lib.opengl;

/**
 * Description <br>シェーダプログラムの定義
 *
 */
public class ShaderCode {

    /** SphereレンダリングFragmentプログラム(テクスチャから球体にマップ） */
    public static final String SPHEREVIEW_FSH =
        "precision mediump float;\n" +
        "varying vec2 v_UV;\n" +
        "uniform sampler2D u_Tex;\n" +
        "const highp float M_PI  = 3.14159265358979;\n" +
        "const highp float M_PI2 = M_PI/2.0;\n" +
        "const highp float M_2PI = M_PI*2.0;\n" +
        "void main() {\n" +
        "gl_FragColor = texture2D(u_Tex, v_UV);\n" +
        "}\n";
    
    /** SphereレンダリングVertexプログラム(テクスチャ座標変換と移動、投影処理) */
    public static final String SPHEREVIEW_VSH =
        "uniform mat4 u_MMatrix;\n" +
        "uniform mat4 u_PMatrix;\n" +
        "attribute vec4 a_Position;\n" +
        "attribute vec2 a_UV;\n" +
        "varying vec2 v_UV;\n" +
        "uniform bool flip_vertical;\n" +
        "void main() {\n" +
        " gl_Position = u_PMatrix * u_MMatrix * a_Position;\n" +
        " if (flip_vertical){\n" +
        "  v_UV = vec2(a_UV.x, 1.0-a_UV.y);\n" +
        " } else {\n"  +
        "  v_UV = a_UV;\n" +
        " }\n" +
        "}";
    /////////////////////////////////////////////////////////////////////////
    // Movie
    /////////////////////////////////////////////////////////////////////////
    public static final String MOVIEPRIME_FSH =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform vec4 u_Color;\n" +
        "varying vec2 v_UV;\n" +
        "uniform samplerExternalOES u_Tex;\n" +
        "uniform bool fullRange;\n" +
        
        "const highp float GRADATION_RATIO = 219.0 / 255.0;\n" +
        "const highp float MIN_OF_LIMITED = 16.0 / 255.0;\n" +
     
         // RGB FULLRange to LIMITEDに補正する処理
        "highp vec3 fixRGBFullRangeToLimited(const highp vec3 rgb) {\n" +
        "    return rgb * GRADATION_RATIO + MIN_OF_LIMITED;\n" +
        "}\n" +   
        "void main() {\n" +
        "    highp vec4 col = texture2D(u_Tex, v_UV);\n" +
        "    if (fullRange) {\n" +
        "        col.rgb = fixRGBFullRangeToLimited(col.rgb);\n" +
        "    }\n" +
        "    gl_FragColor = col;\n" +
        "}\n";

    /**
     * a_UV is a vec4 so that the 4x4 u_STMatrix, such as a SurfaceTexture transform, can map it;
     * only .xy goes on to the fragment shader. The fragment shader of this pair remaps full-range
     * colour when fullRange is true, as rgb × 219/255 + 16/255, so 0 becomes 16/255 and 1 becomes
     * 235/255.
     */
    public static final String MOVIEPRIME_VSH =
    		"uniform mat4 u_MMatrix;\n" +
    		"uniform mat4 u_PMatrix;\n" +
        "uniform mat4 u_STMatrix;\n" +
        "attribute vec4 a_Position;\n" +
        "attribute vec4 a_UV;\n" +
        "varying vec2 v_UV;\n" +
        "void main() {\n" +
        "  gl_Position = u_PMatrix * u_MMatrix * a_Position;\n" +
        "  v_UV = (u_STMatrix * a_UV).xy;\n" +
        "}\n";

    /////////////////////////////////////////////////////////////////////////
    // Multi Texture
    /////////////////////////////////////////////////////////////////////////

    /** SphereレンダリングFragmentプログラム(テクスチャから球体にマップ）  */
    public static final String MOVIETEXTURES_SPHEREVIEW_FSH =
            "precision highp float;\n" +
                    "varying vec2 v_UV_L;\n" +      // 入力 左側のテクスチャ座標
                    "varying vec2 v_UV_R;\n" +      // 入力 右側のテクスチャ座標
                    "varying float v_PosX;\n" +     // 入力 球体モデル座標
                    "uniform sampler2D u_TexL;\n" +
                    "uniform sampler2D u_TexR;\n" +
                    "const highp float M_PI  = 3.14159265358979;\n" +
                    "const highp float M_PI2 = M_PI/2.0;\n" +
                    "const highp float M_2PI = M_PI*2.0;\n" +
                    "void main() {\n" +
                    "    if (v_PosX >= 0.0) {\n" +
                    "\t\tgl_FragColor = texture2D(u_TexL, v_UV_L);\n" +
                    "\t} else {\n" +
                    "\t\tgl_FragColor = texture2D(u_TexR, v_UV_R);\n" +
                    "\t}\n" +
                    "}\n";

    /** SphereレンダリングVertexプログラム(テクスチャ座標変換と移動、投影処理） */
    public static final String MOVIETEXTURES_SPHEREVIEW_VSH =
            "uniform mat4 u_MMatrix;\n" +
                    "uniform mat4 u_PMatrix;\n" +
                    "attribute vec4 a_Position;\n" +
                    "attribute vec2 a_UV_L;\n" +
                    "attribute vec2 a_UV_R;\n" +
                    "varying vec2 v_UV_L;\n" +
                    "varying vec2 v_UV_R;\n" +
                    "varying float v_PosX;\n" +
                    "void main() {\n" +
                    "gl_Position = u_PMatrix * u_MMatrix * a_Position;\n" +
                    "v_UV_L = a_UV_L;\n" +
                    "v_UV_R = a_UV_R;\n" +
                    "v_PosX = a_Position.x;\n" +
                    "}\n";
}
