/*
 * Holds the viewer's camera state: yaw, pitch and roll in degrees, a zoom value, and per-frame
 * fling speeds. Scroll and fling input is scaled by a gesture modifier and stored through
 * setNormalizedYaw, which wraps into 0–360, and setNormalizedPitch, which clamps to ±90.
 * applyFling decays the speeds and moves the view; it is meant to run once per drawn frame.
 * updateCameraAngleAndPosition turns the zoom value into a camera distance and FOV through
 * GazingPoint. fillPerspective and fillSight build the projection and view matrices from those and
 * the three angles, so the update has to follow a zoom change before the matrices reflect it.
 */
package com.velralio.view360.lib.opengl;

import android.opengl.Matrix;

/**
 * Description <br>カメラの補正パラメータクラス
 * <p>
 * カメラの２軸（パン・チルト）角度、ズーム補正量、フリックによる平滑処理の係数を保持する。
 */
public class SightPosition {

    /**
     * Default zoom value, and also the degree scale in the size-based scroll and fling
     * conversions.
     */
    private static final float ANGLE_DEFAULT = 200f;
    /**
     * Fling speeds whose magnitude drops below this are set to zero.
     */
    private static final float ANGLE_CORRECTION = 0.1f;

    private static final float ROUND = 360f;
    private static final float ELEVATION_LIMIT = 90f;
    private static final float DIP_LIMIT = -90f;

    /**
     * フリックの補正係数からスクロールの補正係数を求める割合
     */
    private static final float SCROLL_MODIFIER_RATE = 2f;

    /** ジェスチャー動作のフレームレート */
    private static final int MOTION_EVENT_FREQUENCY = 60;
    private static final float MOVE_SPEED_MIN = 0.1f;
    /**
     * Each applyFling multiplies both speeds by this; starting at 10, about 228 frames pass before
     * the speed falls below 0.1.
     */
    private static final float MOVE_SLOW_DOWN_RATE = 0.98f;
    
    // ***********************************************************************
    // Instance variables
    // ***********************************************************************
    /** 
     * フィールドオブビューAngle:FOV(度)
     */
    private float angle = ANGLE_DEFAULT;

    /** 基準軸[deg] */
    private float initialYaw;
    /**
     * The initial angles are zero until initPosition copies the current view into them; clearSight
     * and updateYaw work relative to them.
     */
    private float initialPitch;
    private float initialRoll;
    
    /** 
     * 視線方向:左右 0°〜360°
     * <p>
     * Y 軸回転。
     */
    private float displayYaw;
    
    /**
     * チルト（上下） -90°〜90°
     * +値で上方向
     * -値で↓下方向
     */
    private float displayPitch;
    
    /** 
     * Z:ロール
     */
    private float displayRoll;
    
    /** ズームによる最奥パース視点位置 */
    private float cameraZ;
    
    /** カメラ位置からの決定FOV角度 */
    private float cameraAngle;
    
    /**
     * ジェスチャーによるパン・チルト操作量の補正係数<br>
     * 画面上の操作量を角度の移動量に変換する際の割合。<br>
     * この値が大きいほど遅く移動する。
     */
    private float scrollModifier = 1.0f;

    /**
     * フリック運動中の左右移動速度。[deg/Frame]<br>
     * 毎フレーム更新される。
     */
    private float flingX;
    
    /**
     * フリック運動中の上下移動速度。[deg/Frame]<br>
     * 毎フレーム更新される。
     */
    private float flingY;

    /**
     * フリックの速度を角度の速度[deg/Frame]に変換するときの補正係数。
     */
    private float flingModifier = 1.0f;
    
    /**  ズーム補正量の計算用クラス */
    private final GazingPoint calculator = new GazingPoint();

    /** 
     * フリックを停止する。
     * 
     * パン・チルト両方向に対して停止する。
     */
    public void clearFling() {
        // Zeroes both speeds, so the next applyFling moves nothing.
        flingX = 0.0f;
        flingY = 0.0f;
    }

    /**
     * 視線情報を初期化する。<br>
     * 角度は初期値に戻す。
     * フリックは停止する。
     * カメラ情報を更新する。
     */
    public void clearSight() {
        // ズームのセット値リセット
        angle = ANGLE_DEFAULT;

        // ３軸の現在値リセット
        displayYaw = initialYaw;
        // Returns to the baseline recorded by initPosition, not to zero as reset does.
        displayPitch = initialPitch;
        displayRoll = initialRoll;
        
        clearFling();

        // angle changed above, so the camera distance and FOV are recomputed.
        updateCameraAngleAndPosition();
    }
    
    /**
     * 操作の補正値をセットする。<br>
     * ここに渡される表示デバイスのサイズにより操作性が変化する。
     * 
     * @param px160 デバイスのサイズから求めた補正値
     */
    public void setGestureModifier(float px160) {
        // Example: px160 = 3 gives a fling divisor of 3 and a scroll divisor of 1.5.
        flingModifier = px160;
        scrollModifier= px160 / SCROLL_MODIFIER_RATE;
    }

    /** @return angleを返します。 */
    public float getAngle() {
        return angle;
    }

    /**
     * ズーム値(FOV)をセットする。<br>
     * 60より大きく286以下になるよう制限する。
     * 
     * @param angle setするangle
     */
    public void setAngle(float angle ) {
        // ズーム角度の補正
        this.angle = angle;
        // Example: 50 becomes 60.1 and 300 becomes 286; exactly 60 is also raised to 60.1, because
        // the lower bound is exclusive.
        if( this.angle <= 60f){
            this.angle = 60.1f;
        } else if( this.angle > 286f){
            this.angle = 286f;
        }
    }

    /**
    * 現在のカメラ位置を初期位置に設定する。
    */
    public void initPosition(){
        // ３軸リセット（現在値を初期値にセット）
        initialYaw = displayYaw;
        // Later clearSight calls return to the view as it is now.
        initialPitch = displayPitch;
        initialRoll = displayRoll;
    }
    
    /**
     * <br>カメラ方向の取得
     * @return displayYaw
     */
    public float getYaw() {
        return displayYaw;
    }

    /**
     * <br>カメラ方向の設定
     * @param displayYaw 左右方向
     */
    public void setYaw(float displayYaw) {
        // Stored without wrapping into 0–360.
        this.displayYaw = displayYaw;
    }
    
    /**
     * <br>初期位置からの相対角度でカメラ方向を設定する。<br>
     * 0°〜360°の範囲に折り返す。
     * @param displayYaw 初期位置からの左右方向
     */
	public void updateYaw(float displayYaw) {
        // Example: an initial yaw of 350 with an offset of 20 gives 10; unlike setNormalizedYaw,
        // exactly 360 maps to 0 here.
        if( initialYaw + displayYaw < 0f){
            this.displayYaw = initialYaw + displayYaw + ROUND;
        }else if( initialYaw + displayYaw >= ROUND){
            this.displayYaw = initialYaw + displayYaw - ROUND;
        }else {
            this.displayYaw = initialYaw + displayYaw;
        }
	}

    /** @return displayPitch 上下方向 */
    public float getPitch() {
        return displayPitch;
    }

    /**
     * +値で上方向
     * -値で下方向
     * @param displayPitch setするdisplayPitch 上下方向
     */
    public void setPitch(float displayPitch) {
        // Stored without the ±90 clamp.
        this.displayPitch = displayPitch;
    }
    
    /**
     * <br>Z方向の傾き
     * @return displayRoll
     */
    public float getRoll() {
        return displayRoll;
    }

    /**
     * Z方向の傾き
     * @param displayRoll 奥行き方向
     */
    public void setRoll(float displayRoll) {
        // Roll has no limit anywhere in this class.
        this.displayRoll = displayRoll;
    }

    /** @return cameraZ */
    public float getCameraZ() {
        return cameraZ;
    }

    /**
     * このカメラパラメータは angle値の変化に連動してカメラ情報から求めた値を利用する
     * GazingPointの自動計算で実施する。
     * @param cameraZ setするcameraZ
     */
    public void setCameraZ(float cameraZ) {
        this.cameraZ = cameraZ;
    }

    /** @return cameraAngle */
    public float getCameraAngle() {
        return cameraAngle;
    }

    /**
     * このカメラアングル情報パラメータは angle値の変化に連動してカメラ情報から求めた値を利用する
     * GazingPointの自動計算で実施する。
     * @param cameraAngle setする cameraAngle
     */
    public void setCameraAngle(float cameraAngle) {
        this.cameraAngle = cameraAngle;
    }

    /**
     * <br>スクロールによる視線方向の左右移動
     * 移動量は補正係数で割って角度に換算する
     * @param distanceX
     */
    public void addYaw(float distanceX) {
        // Example: distanceX 3 with a scrollModifier of 1.5 adds 3 × 60 / 1.5 = 120 degrees; the
        // wrap adds or subtracts 360 only once.
        setNormalizedYaw(displayYaw + (distanceX*60f/scrollModifier));
    }

    /**
     * <br>視線方向の左右移動
     * 移動量は角度値
     * @param angle
     */
    public void addYawByAngle(float angle) {
        setNormalizedYaw(displayYaw + angle);
    }

    /**
     * <br>スクロールによる視線方向の左右移動
     * <br>基準サイズとの補正を実施
     * 
     * @param distanceX 2D画面距離(px)
     * @param size 2D画面範囲(px)
     */
    public void addYaw(float distanceX, float size) {
        // Example: 540 px over a size of 1080 adds 100 degrees.
        setNormalizedYaw(displayYaw + distanceToDegree(distanceX, size));
    }

    /**
     * <br>スクロールによる視線方向の垂直移動
     * 移動量は補正係数で割って角度に換算する
     * @param distanceY 2D画面上の移動量(px)
     */
    public void addPitch(float distanceY) {
        // The result is clamped to -90..90, so further scrolling at a pole has no effect.
        setNormalizedPitch( displayPitch + (distanceY*60f/scrollModifier));
    }
    
    /**
     * 視線方向の垂直移動
     * @param distanceY 2D画面上の移動量(px)
     * @param size 2D画面範囲(px)
     */
    public void addPitch(float distanceY, float size) {
        setNormalizedPitch( displayPitch + distanceToDegree(distanceY, size));
    }

    /**
     * flingの速度を補正係数で割り、左右の角度速度としてセットする。
     * @param velocity flingの速度(単位 : px/sec)
     */
    public void setFlingX(float velocity) {
        // Example: a velocity of 30 with a flingModifier of 3 stores 10; the first applyFling
        // decays it before moving, so the yaw changes by 9.8.
        flingX = velocity/flingModifier;
    }
    
    /**
     * 画面距離(size)あたりのflingの速度(velocity)が何度かをセットする。
     * @param velocity flingの速度(単位 : px/sec)
     * @param size 基準となる画面距離(px)
     */
    public void setFlingX(float velocity, float size) {
        // Example: 1200 px/s over a size of 1000 gives 1200 × 200 / (1000 × 2 × 60) = 2 degrees
        // per frame.
        flingX = flingToAngleVelocity(velocity, size);
    }

    /**
     * flingの速度を補正係数で割り、上下の角度速度としてセットする。
     * @param velocity flingの速度(単位 : px/sec)
     */
    public void setFlingY(float velocity) {
        flingY = velocity/flingModifier;
    }
    
    /**
     * 画面距離(size)あたりのflingの速度(velocity)が何度かをセットする。
     * @param velocity flingの速度(単位 : px/sec)
     * @param size 基準となる画面距離(px)
     */
    public void setFlingY(float velocity, float size) {
        flingY = flingToAngleVelocity(velocity, size);
    }
    
    /**
     * 現在の設定をコピーし、左右方向を補正した別インスタンスを返す
     * @param angle 左右方向に加える角度
     * @return 補正した別インスタンス
     */
    public SightPosition getAnotherSight(float angle){
        // Roll, the initial angles and the fling speeds are not copied and stay at their defaults;
        // the yaw offset is not wrapped.
        SightPosition another = new SightPosition();
        
        // 設定をコピー
        another.angle = this.angle;
        another.cameraAngle = this.cameraAngle;
        another.cameraZ = this.cameraZ;

        another.flingModifier = this.flingModifier;
        another.displayPitch = this.displayPitch;
        another.scrollModifier = this.scrollModifier;
        
        // 補正をかける
        another.displayYaw  = this.displayYaw + angle;
        
        return another;
    }

    /** 
     * フリックを停止する。
     * 
     * パン・チルト両方向に対して停止する。
     */
    public void stopFling() {
        flingX = 0.f;
        flingY = 0.f;
    }

    /**
     * フリックで移動を補正する
     */
    public void applyFling() {
        // 水平方向の速度を減衰
        updateFlingX();

        // 垂直方向の速度を減衰
        updateFlingY();

        // Decay runs before movement, so the first step applied is already 0.98 of the speed that
        // was set.
        updateYaw();

        updatePitch();
    }

    /**
     * 左右を向く
     */
    public void updateYaw() {
        setNormalizedYaw(displayYaw + flingX);
    }

    /**
     * 上下を向く
     */
    public void updatePitch() {

        // A zero pitch speed returns early; yaw has no such check.
        if(flingY == 0){ return;}

        setNormalizedPitch(displayPitch + flingY);
    }

    /**
     * 水平方向の速度を減少させる
     */
    public void updateFlingX() {
        // 0.1 is 閾値
        if ( -ANGLE_CORRECTION < flingX && flingX < ANGLE_CORRECTION ) {
            // Example: a speed of 0.09 stops at once, while 0.2 becomes 0.196.
            flingX = 0.0f;
        } else {
            flingX *= MOVE_SLOW_DOWN_RATE;
        }
    }

    /**
     * 垂直方向の速度を減少させる
     */
    public void updateFlingY() {
        // 0.1 is 閾値
        if ( -ANGLE_CORRECTION < flingY && flingY < ANGLE_CORRECTION ) {
            flingY = 0.0f;
        } else {
            flingY *= MOVE_SLOW_DOWN_RATE;
        }
    }
    /**
     * ズーム値変更時に変化する３次元データ値の更新
     */
    public void updateCameraAngleAndPosition(){
        // Must follow any change to angle; until it runs, cameraZ and cameraAngle keep their old
        // values.
        calculator.changeAngle(angle);
        cameraZ = calculator.getCameraZ();
        cameraAngle = calculator.getCameraAngle();
    }

    /** 視線方向の角度リセット */
    public void reset(){
        // Zeroes the three angles instead of returning to the initial ones, and leaves fling
        // speeds and camera values unchanged.
        angle = ANGLE_DEFAULT;
        displayYaw = 0f;
        displayPitch = 0f;
        displayRoll = 0f;
    }

    // ***********************************************************************
    // ***********************************************************************
    public void fillPerspective(float[] pMatrix, int size, int strideWidth, int strideHeight, float near, float far) {
        // FOVの半角(度→ラジアン)から近クリップ面上の半幅を求める
        float cameraPlaneWidth = near * (float) Math.tan(cameraAngle * 0.008726646259971648);
        
        // 長いサイドを基準に表示範囲を求める
        float right;
        float top;
        // The longer side takes cameraPlaneWidth scaled by stride/size and the other follows the
        // aspect ratio; equal sides take the else branch. Example: cameraAngle 90 gives tan(45°) =
        // 1, so cameraPlaneWidth = near, and 1920x1080 with size 1920 gives right = near and top =
        // near × 0.5625.
        if ( strideWidth > strideHeight ) {
            // 出力密度を考慮し、frustumの横方向範囲を算出
            right = 0 < size ? cameraPlaneWidth * strideWidth / size : cameraPlaneWidth; // 分母０対応
            // アスペクト比を使って縦の大きさを計算
            top = right * strideHeight / strideWidth;
        } else  {
            // 出力密度を考慮し、frustumの縦方向範囲を算出
            top = 0 < size ? cameraPlaneWidth * strideHeight / size : cameraPlaneWidth; // 分母０対応
            // アスペクト比を使って横の大きさを計算
            right = top * strideWidth / strideHeight;
        }
        // The frustum is symmetric, so the view axis passes through the middle of the viewport.
        float bottom = -top;
        float left = -right;

      // pMatrix is filled from index 0 and must hold at least 16 floats.
      Matrix.frustumM(pMatrix, 0,
              left,		//左端
              right,		//右端
              bottom,		//下端
              top,		//上端
              near,	//前面カメラから最近の面までの距離
              far	 //前面カメラから最後の面までの距離
      );
    }

    /**
     * 視線行列の生成
     * 球体のOpenGLカメラ位置を決定する
     * 
     * @param equidMat setする equidMat
     */
    public void fillSight(float[] equidMat) {
        // ViewMatrixの座標設定
        Matrix.setIdentityM(equidMat, 0);
        // The eye sits on the +Z axis at distance cameraZ, looking at the origin with Y up.
        GLESutil.gluLookAt(equidMat, 0.0f, 0.f, cameraZ, 0.0f, 0.0f, 0.f, 0.0f, 1.0f, 0.0f);

        // rotateM post-multiplies, so vertices are turned by yaw first, then pitch, then roll;
        // reordering these calls changes how pitch and yaw combine.
        Matrix.rotateM(equidMat, 0, displayRoll, 0f, 0f, 1.0f);
        Matrix.rotateM(equidMat, 0, displayPitch, 1.0f, 0f, 0f);
        Matrix.rotateM(equidMat, 0, displayYaw, 0f, 1.0f, 0f);
    }
    
    /**
     * @param distance 画面距離(px)
     * @param size 基準となる画面距離(px)
     * @return distance換算のdeg
     */
    private float distanceToDegree(float distance, float size) {
        // Reduces to distance × 200 / size, so a drag across half the size turns 100 degrees.
        return distance * 2 * ANGLE_DEFAULT / (size * 2);
    }
    
    /**
     * @param velocity flingの速度(単位 : px/sec)
     * @param size 基準となる画面距離(px)
     * @return 1Frame当りでvelocity換算のangle速度
     */
    private float flingToAngleVelocity(float velocity, float size) {
        // Divides by 60 frames, turning a per-second speed into a per-frame step.
        return velocity * ANGLE_DEFAULT / (size * 2 * MOTION_EVENT_FREQUENCY);
    }
    
    /**
     * 正規化された角度をセットする。
     * 
     * 0°〜360°の範囲を超えた場合、360°分折り返した角度をセットする。<br/>
     * (ex.365℃の場合→5℃をセット)<br/>
     * (ex.-10℃の場合→350℃をセット)
     * 
     * @param x Y軸の左右回転量 minused : 左回転、positive : 右回転
     */
    private void setNormalizedYaw(float x) {
        // Exactly 360 is kept as is, while updateYaw maps it to 0.
        if (x < 0) {
            displayYaw = x + ROUND;
        } else if (x > ROUND) {
            displayYaw = x - ROUND;
        } else {
            displayYaw = x;
        }
    }

    /**
     * 正規化された角度をセットする。
     * 
     * -90°〜90°の範囲に制限した角度をセットする。
     * 
     * @param y x軸の上下回転量 positive : 上向き, minused : 下向き
     */
    private void setNormalizedPitch(float y) {
        // Example: 95 becomes 90 and -120 becomes -90.
        if ( y < DIP_LIMIT) {
            displayPitch = DIP_LIMIT;
        } else if (y > ELEVATION_LIMIT) {
            displayPitch = ELEVATION_LIMIT;
        } else {
            displayPitch = y;
        }

    }
}
