package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;

import app.meltavo.MeltaVoThread;
import app.meltavo.AppComponent;
import core.AppSettings;
import core.SessionManager;
import logging.Logger2;
import provider.DefaultServiceFactory;
import registry.ServiceRegistry;
import security.ModuleInitializer;

import unnamed.CustomizedExceptionHandler;

/**
 * Application object that owns settings, the receiver thread and the session manager. Its getters
 * are synchronized so all callers share one instance.
 */
public class VeldeRexAppImpl extends n0.b_2 implements
		AppComponent {
	private static VeldeRexAppImpl instance;

	private AppSettings settings;
	private MeltaVoThread receiverController;
	private SessionManager mediaServer;

	public static VeldeRexAppImpl getInstance() {
		return instance;
	}

	private void initImageLoader() {
		// The bitmap memory cache gets an eighth of the maximum heap: a 256 MB heap gives a 32 MB
		// cache.
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		y4.b_2 bitmapLruCache = new y4.b_2(
				memoryCacheSize);

		// configuration
		z4.e_2 config = new z4.e_2.b_2(
				this).C(3).A(bitmapLruCache)
				.w(new w4.c_2())
				.x(50 * 1024 * 1024)
				.B(a5.g_2.LIFO)
				.y(new e5.a_2(this)).v();

		// initialize the image loader with above configuration
		z4.d_2.g().h(config);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		n0.a_2.l(this);
	}

	@Override
	public synchronized MeltaVoThread getMeltaVoThread() {
		// The first call creates and starts the thread; later calls return the same one.
		if (receiverController == null) {
			receiverController = new MeltaVoThread(this);
			receiverController.start();
		}

		return receiverController;
	}

	@Override
	public synchronized z4.d_2 getImageLoader() {
		z4.d_2 imageLoader = z4.d_2.g();
		// The shared loader is configured only on its first use.
		if (!imageLoader.i()) {
			initImageLoader();
		}

		return imageLoader;
	}

	@Override
	public synchronized SessionManager getSessionManager() {
		if (mediaServer == null) {
			mediaServer = new SessionManager(this);
			mediaServer.start();
		}
		return mediaServer;
	}

	@Override
	public synchronized AppSettings getSettings() {
		if (settings == null) {
			settings = new AppSettings(this);
		}

		return settings;
	}

	public synchronized void stopReceiverService() {
		try {
			Intent intent = new Intent(this, MeltaVoService.class);
			stopService(intent);
		} catch (Throwable e) {
			Logger2.d("VeldeRexAppImpl", "", e);
		}
	}

	@Override
	public void onCreate() {
		// Installed before super.onCreate so exceptions during the rest of startup reach the
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(
				"StackTraces"));
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;

		ModuleInitializer.init(this);

		// Created eagerly here, so the lazy getters only build these if the fields are still null.
		settings = new AppSettings(this);
		mediaServer = new SessionManager(this);
		mediaServer.start();

		ServiceRegistry.setFactory(new DefaultServiceFactory());
	}
}
