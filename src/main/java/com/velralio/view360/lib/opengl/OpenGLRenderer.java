/*
 * Runs a GLSurfaceView renderer that shows a spherical image. A single SightPosition is the shared
 * camera state: gesture, fling, zoom and auto-rotate calls change it, and each frame reads it.
 * setupForView has to run before anything is drawn, because onDrawFrame returns at once while the
 * AutoRotateParam it creates is still null. onSurfaceCreated decodes the current texture file into
 * a SphereModel, and also into a MultiTextureModel built from texture tiles when the inherited
 * multi-texture flag is set. Each frame then does one of three things: swaps in a changed texture,
 * skips for a thumbnail request, or advances fling and auto-rotation and draws.
 */
package com.velralio.view360.lib.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.velralio.view360.lib.opengl.model.MultiTextureModel;
import com.velralio.view360.lib.opengl.model.SphereModel;
import com.velralio.view360.lib.util.AutoRotateParam;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Description OpenGLの設定
 *
 */
public class OpenGLRenderer extends SphereImageRenderer
{
    /**
     * Camera state shared by every setter here and by the draw path; being final, all calls act on
     * the same instance.
     */
    private final SightPosition sight = new SightPosition();
    
    /**
     * Null until onSurfaceCreated builds it, and onDrawFrame stops before any texture work or
     * drawing while it is null.
     */
    private SphereModel sphereModel;

    /**
     * Built only when isMultiTexture is set at surface creation; otherwise it keeps its previous
     * value, null at first.
     */
    private MultiTextureModel multiTextureModel;
    
    /**
     * Last size from onSurfaceChanged, reapplied with glViewport before each draw.
     */
    private int viewportWidth, viewportHeight;

    /**
     * Set by startCreateThumbForPost; the next frame without a pending texture change clears it
     * and skips the camera update and draw.
     */
    protected boolean isCreateThumbForPost = false;

    /**
     * Null until setupForView runs; onDrawFrame does nothing while it is null, and the start and
     * stop auto-rotation methods dereference it.
     */
    private AutoRotateParam autoRotateParam;

    /**
     * A non-null value at surface creation means a surface was created before, so finalize first
     * releases that bitmap and the old model textures.
     */
    private Bitmap viewTextureBitmap = null;

    /**
     * テクスチャファイルを確認し、操作補正値と自動回転パラメータを初期化する．
     */
    public void setupForView(File textureFile, float media_dpi) throws IOException, DataFormatException
    {
        // If the check throws, the gesture modifier and auto-rotate parameters are left unchanged,
        // because the later steps never run.
        checkSphereImage(textureFile);
        setGestureModifire(media_dpi);
        autoRotateParam = new AutoRotateParam();
    }

    /**
     * 操作補正値を設定する。
     * @param px16 操作補正値
     */
    public void setGestureModifire(float px16) {
        // SightPosition uses this value as the fling divisor and half of it as the scroll divisor,
        // so a larger value slows both gestures.
        sight.setGestureModifier(px16);
    }

    /**
     * カメラ方向を水平横に設定する。<br>
     * 以下のように呼ばれる。<br>
     * 	OnGestureListener#onScroll
     * @param distanceX
     */
    public void setCameraX(float distanceX) {
        // The pixel distance is scaled by 60 divided by the scroll modifier, then wrapped into
        // 0–360 degrees.
        sight.addYaw(distanceX);
    }

    /**
     * カメラY軸の角度を設定する。<br>
     * 
     * @param degree degree
     */
    public void setCameraYaw(float degree) {
        // Stored as given, with no wrapping into 0–360, unlike the scroll and angle paths.
        sight.setYaw(degree);
    }

    /**
     * カメラX軸の角度を設定する。
     * 
     * @param degree degree
     */
    public void setCameraPitch(float degree) {
        // Stored as given, without the ±90 clamp that scrolling applies.
        sight.setPitch(degree);
    }

    /**
     * カメラZ軸の角度を設定する。
     * 
     * @param degree degree
     */
    public void setCameraRoll(float degree) {
        sight.setRoll(degree);
    }

    public void addYawByAngle(float angle) {
        // Adds degrees directly, wrapping into 0–360; UpdateAutoRotation uses the same
        // SightPosition call.
        sight.addYawByAngle(angle);
    }

    /**
     * カメラ方向を垂直縦に設定する。<br>
     * 以下のように呼ばれる。<br> 
     * 	OnGestureListener#onScroll
     * @param distanceY
     */
    public void setCameraY(float distanceY) {
        // SightPosition clamps the resulting pitch to -90..90, so scrolling past a pole stops
        // there.
        sight.addPitch(distanceY);
    }


    public void setFlingX(float velocity) {
        // The velocity divided by the fling modifier becomes a per-frame yaw step, which
        // applyFling decays by 0.98 on each drawn frame.
        sight.setFlingX(velocity);
    }


    public void setFlingY(float velocity) {
        sight.setFlingY(velocity);
    }

    public void stopFling() {
        // onDrawFrame also calls this when a new texture is loaded, so earlier motion does not
        // carry over to the new image.
        sight.stopFling();
    }


    public void setAngle(float angle) {
        // SightPosition clamps the zoom to above 60 and at most 286; the camera distance and FOV
        // derived from it are recomputed on the next drawn frame.
        sight.setAngle(angle);
    }

    public float getAngle() {
        return sight.getAngle();
    }

    public SightPosition getSight() {
        // Returns the live instance, so changes made through it affect the next frame.
        return sight;
    }
    /////////////////////////////////////////////////////////////////////////
    // GLSurfaceView.Renderer I/F Methods
    /////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // 透過処理の有効化。
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);  

        // 確定後サイト位置補正。
        sight.updateCameraAngleAndPosition();

        // On a repeated surface creation the earlier bitmap is still referenced, so finalize
        // recycles it and clears the old models' textures before new ones are built.
        if(viewTextureBitmap !=null){
            Log.d("OpenGLRenderer","onSurfaceCreated again");
            finalize();
        }

        // Without a texture file no model is built, and onDrawFrame's null check on sphereModel
        // then skips drawing.
        if(currentTextureFile == null){
            return;
        }
        viewTextureBitmap = getTextureBitmap(currentTextureFile.getPath(), viewOriginalWidth);

        try {
            if(isMultiTexture){
                Texture[] texture = createMultiTexture(viewTextureBitmap);
                multiTextureModel = new MultiTextureModel(texture, viewElevationAngle, viewHorizontalAngle);
                // In multi-texture mode the single sphere model gets a 2048x1024 scaled copy,
                // whatever the source width.
                sphereModel = new SphereModel(Bitmap.createScaledBitmap(viewTextureBitmap, 2048, 1024, true), viewElevationAngle, viewHorizontalAngle);
            }else{
                sphereModel = new SphereModel(viewTextureBitmap, viewElevationAngle, viewHorizontalAngle);
            }

            // The listener hears the chosen mode only after the models were built without an
            // exception.
            if( this.onCreateListener != null){
                this.onCreateListener.onCreate(this.isMultiTexture);
            }
            // Gives the model the current camera before the first frame is drawn.
            sphereModel.setCameraAndAngle(sight);

            // The reference is not cleared after recycling, and that is what the non-null check at
            // the top of the next surface creation relies on.
            if(viewTextureBitmap != null){
                viewTextureBitmap.recycle();
            }
        } catch (OpenGLException e) {
            // Failures are only logged; sphereModel may stay null, and onDrawFrame then draws
            // nothing.
            Log.e("OpenGLRenderer", "Failed to create model", e);
        } catch (IOException e) {
            Log.e("OpenGLRenderer", "Failed to create model", e);
        }
    }

    /** {@inheritDoc} */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;

        GLESutil.changeViewPort(width, height);
    }

    /** {@inheritDoc} */
    public void onDrawFrame(GL10 gl) {

        // Until setupForView has run, frames are not even cleared.
        if(autoRotateParam ==null) return;

        if(autoRotateParam.isEnable()){
            // Advances the yaw by the elapsed time before this frame's drawing.
            UpdateAutoRotation();
        }

        GLESutil.clearView();

        // No model was built (onSurfaceCreated had no file, or logged the failure), so there is
        // nothing to clear or draw.
        if(sphereModel == null) return;

        // A pending clear request from the superclass is served once, for the model of the current
        // mode, then reset.
        if(isClearTexture) {
            if (isMultiTexture) {
                multiTextureModel.clearTexture();
            } else {
                sphereModel.clearTexture();
            }
            isClearTexture = false;
        }

        if(currentTextureFile == null){
            return;
        }

        // A texture change uses the whole frame: fling stops, the model gets the current tilt
        // angles and the new bitmap, and drawing resumes on the next frame.
        if(isTextureChange){
            isTextureChange = false;
            stopFling();
            Bitmap bitmap = getTextureBitmap(currentTextureFile.getPath(), viewOriginalWidth);
            if(isMultiTexture){
                multiTextureModel.setTiltAngle(viewElevationAngle ,viewHorizontalAngle);
                multiTextureModel.changeTexture(bitmap);
            }else{
                sphereModel.setTiltAngle(viewElevationAngle ,viewHorizontalAngle);
                sphereModel.changeTexture(bitmap);
            }
            // The bitmap is recycled as soon as changeTexture returns.
            bitmap.recycle();
        }else if (isCreateThumbForPost) {
            isCreateThumbForPost = false;
        } else {
            // 確定後サイト位置補正。
            sight.updateCameraAngleAndPosition();

            // フリングによる移動を反映する
            sight.applyFling();

            // Resets the viewport every frame to the size stored by onSurfaceChanged.
            GLES20.glViewport(0, 0, this.viewportWidth, this.viewportHeight);

            drawSphere(this.viewportWidth, this.viewportHeight);
        }
    }

    /**
     * onSurfaceCreated also calls this directly, so it can run more than once on one instance;
     * every resource is checked for null first.
     */
    @Override
    public void finalize(){
        if(viewTextureBitmap !=null){
            viewTextureBitmap.recycle();
            viewTextureBitmap = null;
        }
        if(multiTextureModel!=null) {
            multiTextureModel.clearTexture();
        }
        if(sphereModel!=null) {
            sphereModel.clearTexture();
            Log.e("texture","texture release");
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Private Methods
    /////////////////////////////////////////////////////////////////////////

    private void UpdateAutoRotation() {
        // Example: getSpeed() of 10 with 50 ms since the last frame gives 10 × 0.05 = 0.5, passed
        // to addYawByAngle as degrees.
        long CurrTime = System.currentTimeMillis();

        // A previous time of zero is treated as no earlier frame, so that call only records the
        // timestamp.
        if(autoRotateParam.getPrevDrawTime() != 0){
            long tmDiff = CurrTime - autoRotateParam.getPrevDrawTime();
            float rate_sec = tmDiff/1000f;
            float angle = autoRotateParam.getSpeed() * (rate_sec);
            sight.addYawByAngle(angle);
        }
        autoRotateParam.setPrevDrawTime(CurrTime);
    }

    private void drawSphere(int width, int height) {
        // In multi-texture mode only multiTextureModel is drawn, and sphereModel only receives the
        // camera.
        if(isMultiTexture) {
            if (multiTextureModel != null) {
                multiTextureModel.setCameraAndAngle(sight);   // 球体の視線の向きを直接変換で渡す．
                multiTextureModel.draw(width, height);

                sphereModel.setCameraAndAngle(sight);   // 球体の視線の向きを直接変換で渡す．
            }
        }else{
            sphereModel.setCameraAndAngle(sight);   // 球体の視線の向きを直接変換で渡す．
            sphereModel.draw(width,height);
        }
    }

    /**
     * 静止カット用の画像を切り出すフラグをセットする．
     */
    public void startCreateThumbForPost() {
        isCreateThumbForPost = true;
    }

    /**
     * 自動回転を開始します
     * @param speed
     */
    public void startAutoRotationByRadian(float speed) {
        // Needs setupForView to have created the parameters first.
        autoRotateParam.setEnable(true);
        autoRotateParam.setSpeedByRadian(speed);
    }

    public void stopAutoRotation() {
        // Disabling stops onDrawFrame from calling UpdateAutoRotation.
        autoRotateParam.setEnable(false);
        autoRotateParam.reset();
    }
}
