/*
 * Shows one screen-mirroring session full screen and lets other threads start, replace, stop and
 * resize it through static methods that all work on the single static activeInstance, guarded by
 * instanceLock. launchActivity starts the activity by Intent and blocks until onCreate registers
 * itself and notifies the lock; onDestroy clears the reference and wakes waitForDestroy.
 * Video-size and FPS updates reach the UI thread as messages to ActivityHandler, which drops
 * messages for any instance that is no longer the active one. Once the rendering surface exists it
 * is handed to CastReceiverControl under the session ID taken from the Intent.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cast.CastReceiverControl;
import render.SurfaceViewRenderer;
import render.SurfaceListener;
import render.VideoRenderer;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.OemDeviceConfig;
import app.meltavo.ViewUtils;

import com.velderex.receiver.R;

import java.lang.ref.WeakReference;

/**
 * 投屏镜像播放活动
 * 
 * 全屏显示一个镜像会话的画面，同一时间只存在一个实例。
 */
public class CastMirrorActivity extends BaseActivity implements SurfaceListener
{
    // ==================== 常量 ====================

    /** 更新视频尺寸的消息 */
    private static final int UPDATE_VIDEO_SIZE_MSG = 1;
    /** 更新帧率文本的消息 */
    private static final int UPDATE_FPS_TEXT_MSG = 2;
    /** Intent 中会话ID的键 */
    private static final String SESSION_ID_EXTRA = "session_id";

    // ==================== 全局状态管理 ====================
    
    /** 当前活动的CastMirrorActivity实例（单例模式） */
    private static volatile CastMirrorActivity activeInstance;
    
    /** 实例锁，用于线程安全 */
    private static final Object instanceLock = new Object();
    
    // ==================== 会话状态 ====================
    
    /** 会话的唯一标识符 */
    private long sessionId;
    
    // ==================== 视频渲染状态 ====================
    
    /** 视频帧宽度 */
    private int frameWidth;
    /** 视频帧高度 */
    private int frameHeight;
    /** 视频帧旋转角度 */
    private int frameRotation;
    
    // ==================== UI组件 ====================
    
    /** 渲染视图 */
    private View surfaceView;
    /** 遮罩视图 */
    private View maskView;
    /** 帧率显示文本 */
    private TextView fpsView;
    
    // ==================== 配置和渲染器 ====================
    
    /** 应用配置 */
    private VeldeRexAppConfig settings;
    /** 视频渲染器接口 */
    private VideoRenderer renderer;
    
    // ==================== 消息处理 ====================
    
    /** 活动消息处理器（静态Handler防止内存泄漏） */
    private final Handler handler = new ActivityHandler(this);
    
    // ==================== UI可见性控制 ====================
    
    /** 系统UI可见性标志 */
    private int systemUiVisibility = 0;
    
    /** 隐藏视图的Runnable */
    private Runnable hideViewRunnable = new Runnable()
    {
        // Posted by onSystemUiVisibilityChanged three seconds after the navigation bar reappears,
        // so the system bars are hidden again on the UI thread.
        public void run()
        {
            ViewUtils.setSystemUiVisible(surfaceView, false);
        }
    };

    /**
     * 结束当前实例并为会话启动新的Activity
     * 
     * @param sessionId 会话ID
     */
    public static void restartForSession(long sessionId)
    {
        // Finishing first leaves activeInstance null, so launchActivity's check passes and a fresh
        // activity is started for the new session instead of keeping the old one.
        finishActivity();
        launchActivity(sessionId);
    }

    /**
     * 若当前实例属于该会话则结束它
     * 
     * @param sessionId 会话ID
     */
    public static void stopSession(long sessionId)
    {
        // The volatile field is read once into a local so the null check and the session
        // comparison see the same instance.
        CastMirrorActivity activity = activeInstance;
        if (activity != null && activity.sessionId == sessionId) {
            finishActivity();
        }
    }

    /**
     * 更新视频尺寸（用于视频镜像）
     * 
     * @param sessionId 会话ID
     * @param width 视频宽度
     * @param height 视频高度
     * @param rotation 旋转角度
     */
    public static void updateVideoSize(long sessionId, int width, int height, int rotation)
    {
        try {
            CastMirrorActivity activity = activeInstance;
            if (activity != null) {
                // Written on the caller's thread before the message is sent; handleMessage reads
                // these fields on the UI thread. With no active instance the new size is simply
                // not applied.
                activity.frameWidth  = width;
                activity.frameHeight = height;
                activity.frameRotation = rotation;
                // Obtaining the message with only a what code leaves obj null, so sendAndWait
                // posts it from another thread without waiting.
                Message m = Message.obtain(activity.handler, UPDATE_VIDEO_SIZE_MSG);
                sendAndWait(activity.handler, m);
            }
        } catch (Throwable e) {
            Log.e("CastMirrorActivity", "", e);
        }
    }

    /**
     * 向Handler发送消息并等待处理完成
     * 
     * @param h 目标Handler
     * @param m 消息对象
     * @throws InterruptedException 等待被中断
     */
    private static void sendAndWait(Handler h, Message m)
        throws InterruptedException
    {
        // On the handler's own thread the message is dispatched directly, because blocking here
        // would stop the looper from ever processing it and only the 7-second timeout would end
        // the wait.
        if (Looper.myLooper() == h.getLooper()) {
            h.dispatchMessage(m);
        }
        else {
            Object lock = m.obj;
            if (lock != null) {
                // Sending while holding the lock means the handler cannot call notifyAll before
                // wait starts, since it must take the same lock to notify. The wait ends on that
                // notify or after 7 seconds.
                synchronized (lock) {
                    h.sendMessage(m);
                    m.obj.wait(7 * 1000);
                }
            }
            else {
                h.sendMessage(m);
            }
        }
    }

    /**
     * 初始化视图组件
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initViews()
    {
        // 创建渲染视图
        SurfaceViewRenderer view = new SurfaceViewRenderer(this);
        this.surfaceView = view;
        view.setSurfaceListener(this);
        // Relies on SurfaceViewRenderer also being a VideoRenderer.
        this.renderer = (VideoRenderer)surfaceView;

        // The mask and fps views come from the airmirror_player layout; fps may be absent, which
        // is why it is null-checked below.
        RelativeLayout root = findViewById(R.id.root);
        this.maskView = root.findViewById(R.id.mask);
        this.fpsView = root.findViewById(R.id.fps);

        // 将渲染视图添加到布局（居中）
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Index 0 puts the renderer first among the root's children, so the mask and FPS views are
        // drawn above the video.
        root.addView(surfaceView, 0, lp);

        // 应用边距
        BaseActivity.applyInsets(this);

        // 初始隐藏渲染视图
        ViewUtils.setSystemUiVisible(surfaceView, false);

        // 设置系统UI监听
        setupSystemUiListener();

        // This first message starts a loop: each updateFpsText call posts the next update one
        // second later.
        if (this.fpsView != null && settings.isShowFps()) {
            fpsView.setVisibility(View.VISIBLE);
            Message m = Message.obtain(handler, UPDATE_FPS_TEXT_MSG);
            handler.sendMessageDelayed(m, 1000);    // 每秒更新帧率
        }

        // 启动试用检查
        scheduleTrialCheck();
    }

    /**
     * 系统UI可见性变化处理
     * 
     * @param vis 新的可见性标志
     */
    private void onSystemUiVisibilityChanged(int vis)
    {
        try {
            // XOR yields the flags that changed. Only HIDE_NAVIGATION going from set to cleared
            // schedules a re-hide: old 0x2, new 0x0 gives diff 0x2 and vis has the bit clear, so
            // the runnable is posted; old 0x0, new 0x2 also gives diff 0x2 but vis still has the
            // bit, so nothing is posted.
            int diff = (systemUiVisibility ^ vis);
            systemUiVisibility = vis;
            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                ((vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0))
            {
                // 导航栏重新显示后，3秒后执行隐藏任务
                handler.postDelayed(hideViewRunnable, 3000);
            }
        }
        catch (Throwable e) {
        }
    }

    /**
     * 应用视频尺寸（用于视频镜像模式）
     * 
     * @param width 视频宽度
     * @param height 视频高度
     * @param rotation 旋转角度
     */
    private void applyVideoSize(int width, int height, int rotation)
    {
        // Zero or negative dimensions are ignored, so the renderer keeps its previous size.
        if (width > 0 && height > 0) {
            renderer.setVideoSize(width, height, rotation);
        }
    }

    /**
     * 更新帧率显示文本
     */
    private void updateFpsText()
    {
        // A null result becomes an empty string so the text view is cleared rather than left
        // stale.
        String text = CastReceiverControl.getFpsText(true, true);
        if (text == null) {
            text = "";
        }
        fpsView.setText(text);
        // 每秒更新一次
        Message m = Message.obtain(handler, UPDATE_FPS_TEXT_MSG);
        handler.sendMessageDelayed(m, 1000);
    }

    /**
     * 设置系统UI可见性变化监听器
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupSystemUiListener()
    {
        try {
            // Returns early when ViewUtils reports no system UI support; the catch block lets view
            // setup continue if registering the listener fails.
            if (!ViewUtils.supportsSystemUi) {
                return;
            }
            surfaceView.setOnSystemUiVisibilityChangeListener(vis -> onSystemUiVisibilityChanged(vis));
        }
        catch (Throwable e) {
        }
    }

    /**
     * 静态消息处理器，防止内存泄漏
     */
    private static class ActivityHandler extends Handler
    {
        private final WeakReference<CastMirrorActivity> ref;

        ActivityHandler(CastMirrorActivity activity)
        {
            this.ref = new WeakReference<CastMirrorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The weak reference lets a destroyed activity be garbage-collected while messages are
            // still queued for it.
            CastMirrorActivity act = this.ref.get();
            Object waitObject = msg.obj;
            // A message for a destroyed or replaced instance is dropped, but the waiter is still
            // woken so the sender does not sit out the full timeout. Dropping
            // UPDATE_FPS_TEXT_MSG here also ends the once-a-second FPS loop.
            if (act == null || act != activeInstance) {
                if (waitObject != null) {
                    synchronized (waitObject) {
                        waitObject.notifyAll();
                    }
                }
                return;
            }

            try {
                switch (msg.what) {
                    case UPDATE_VIDEO_SIZE_MSG:
                        // Reads the values stored by updateVideoSize just before this message was
                        // sent.
                        act.applyVideoSize(act.frameWidth, act.frameHeight, act.frameRotation);
                        break;
                    case UPDATE_FPS_TEXT_MSG:
                        act.updateFpsText();
                        break;
                }
            }
            catch (Throwable e) {
                Log.e("CastMirrorActivity", "", e);
            }
            // Notifying only after handling means a sendAndWait caller resumes after the work is
            // finished, even if it threw.
            if (waitObject != null) {
                synchronized (waitObject) {
                    waitObject.notifyAll();
                }
            }
        }
    }

    /**
     * 启动Activity
     * 
     * @param sid 会话ID
     */
    private static void launchActivity(long sid)
    {
        try {
            synchronized (instanceLock) {
                // A finishing instance counts as gone; clearing the field lets the loop below wait
                // for the newly started one.
                if (activeInstance == null || activeInstance.isFinishing()) {
                    activeInstance = null;
                    Application app = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(app, CastMirrorActivity.class);
                    intent.putExtra(SESSION_ID_EXTRA, sid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                    // Waits at most three times for 7 seconds each, about 21 seconds in all. wait
                    // releases instanceLock so onCreate can set activeInstance and notify, which
                    // ends the loop early.
                    for (int to = 3; activeInstance == null && to-- > 0; ) {
                        try {
                            instanceLock.wait(7 * 1000);
                        }
                        catch (InterruptedException e) { Log.d("CastMirrorActivity", "", e); }
                    }
                    // If no instance registered in time, the failure is reported to
                    // CastReceiverControl under this session ID.
                    if (activeInstance == null) {
                        Log.e("CastMirrorActivity", "Failed to initialize CastMirrorActivity");
                        CastReceiverControl.reportError(sid, "");
                    }
                }
            }
        }
        catch (Throwable e) {
            Log.e("CastMirrorActivity", "", e);
        }
    }

    /**
     * 结束Activity
     */
    private static void finishActivity()
    {
        try {
            synchronized (instanceLock) {
                if (activeInstance != null) {
                    // The reference is cleared here rather than in onDestroy, so the finished
                    // instance's later onDestroy finds it is no longer active and leaves
                    // activeInstance untouched.
                    activeInstance.finish();
                    activeInstance = null;
                }
            }
        }
        catch (Throwable e) {
            Log.e("CastMirrorActivity", "", e);
        }
    }

    /**
     * 等待Activity销毁完成
     */
    public static void waitForDestroy()
    {
        try {
            synchronized (instanceLock) {
                // Up to three 2-second waits, each woken early by the notifyAll in onDestroy once
                // the active instance clears itself.
                for (int to = 3; activeInstance != null && to-- > 0; ) {
                    try {
                        instanceLock.wait(2 * 1000);
                    }
                    catch (InterruptedException e) { Log.d("CastMirrorActivity", "", e); }
                }
                if (activeInstance != null) {
                    Log.e("CastMirrorActivity", "AirMirrorActivity still alive");
                }
            }
        }
        catch (Throwable e) {
            Log.e("CastMirrorActivity", "", e);
        }
    }

    /**
     * 退出确认后的回调
     */
    @Override
    protected void onExitConfirmed()
    {
        // An instance that has already been replaced does nothing here, so it cannot close the
        // session now being shown.
        if (activeInstance == this) {
            CastReceiverControl.closeSession(sessionId);
        }
    }

    /**
     * 许可证过期回调
     */
    @Override
    protected void onLicenseExpired()
    {
        // Unlike onExitConfirmed, this closes the session whether or not this instance is still
        // the active one.
        CastReceiverControl.closeSession(sessionId);
    }

    // ==================== 生命周期方法 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 设置音频流类型为媒体音量
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window win = getWindow();
        // Window features must be requested before setContentView, which is why this comes first.
        win.requestFeature(Window.FEATURE_NO_TITLE);                                   // 无标题栏

        // 全屏 + 屏幕常亮
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);                      // 全屏显示
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                  // 屏幕常亮
        // With a null background the window draws nothing behind the full-screen renderer.
        win.setBackgroundDrawable(null);

        // 获取会话ID
        sessionId = this.getIntent().getLongExtra(SESSION_ID_EXTRA, 0);
        // 获取应用配置
        settings = ((VeldeRexAppImpl)this.getApplication()).getSettings();
        // 设置布局
        setContentView(R.layout.airmirror_player);
        // 初始化视图
        initViews();

        // 注册为活动实例
        synchronized (instanceLock) {
            // Registration happens only after the views exist, and notifyAll wakes launchActivity,
            // which is waiting on instanceLock.
            activeInstance = this;
            instanceLock.notifyAll();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("CastMirrorActivity", "onDestroy");
        synchronized (instanceLock) {
            // Clears the field only if this is still the active instance, so a replacement that is
            // already registered is never cleared by its predecessor.
            if (activeInstance == this) {
                activeInstance = null;
                instanceLock.notifyAll();
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d("CastMirrorActivity", "onStop");
        // On devices for which OemDeviceConfig.isOemDevice returns true, leaving the screen closes
        // the session instead of leaving it running in the background.
        if (OemDeviceConfig.isOemDevice()) {
            CastReceiverControl.closeSession(sessionId);
        }
    }

    // ==================== SurfaceListener 接口实现 ====================

    @Override
    public void onSurfaceAvailable(Surface surface)
    {
        // The surface goes to CastReceiverControl keyed by sessionId, so decoded frames for that
        // session are drawn into this view.
        CastReceiverControl.setSurface(sessionId, surface);
    }

    @Override
    public void onSurfaceDestroyed()
    {
        
    }
}
