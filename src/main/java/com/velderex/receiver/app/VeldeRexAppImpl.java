/*
 * Sets up process-wide state at app start: a default crash handler, ModuleInitializer, the
 * settings object, a started ReceiverThread and the factory ServiceRegistry uses. Other objects
 * are made on first request: MeltaVoThread is built and started the first time getMeltaVoThread
 * runs, and the image loader is configured the first time getImageLoader finds it uninitialised.
 * getInstance gives static access once onCreate has run.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import app.meltavo.MeltaVoThread;
import app.meltavo.AppComponent;
import app.meltavo.ReceiverThread;
import app.meltavo.VeldeRexAppConfig;
import logging.Logger;
import provider.DefaultServiceFactory;
import registry.ServiceRegistry;
import security.ModuleInitializer;

import unnamed.CustomizedExceptionHandler;

/**
 * Application object that owns settings, the MeltaVoThread that runs the receivers and the
 * ReceiverThread that handles the licence. Its getters are synchronized so all callers share one
 * instance.
 */
public class VeldeRexAppImpl extends MultiDexApplication implements
		AppComponent {
	/**
	 * Set in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static VeldeRexAppImpl instance;

	private VeldeRexAppConfig settings;
	private MeltaVoThread receiverController;
	private ReceiverThread receiverThread;

	public static VeldeRexAppImpl getInstance() {
		return instance;
	}

	private void initImageLoader() {
		// The memory cache takes one eighth of the heap limit, e.g. 32 MB for a 256 MB limit;
		// downloads use three threads, the disk cache holds 50 MB with files named by an MD5 hash
		// of the image URI, and LIFO order serves the newest requests first.
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		LruMemoryCache bitmapLruCache = new LruMemoryCache(
				memoryCacheSize);

		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).memoryCache(bitmapLruCache)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(this)).build();

		// initialize the image loader with above configuration
		ImageLoader.getInstance().init(config);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// be loaded.
		MultiDex.install(this);
	}

	@Override
	public synchronized MeltaVoThread getMeltaVoThread() {
		// The check runs under the object's lock, so concurrent first callers still create and
		// start only one thread.
		if (receiverController == null) {
			receiverController = new MeltaVoThread(this);
			receiverController.start();
		}

		return receiverController;
	}

	@Override
	public synchronized ImageLoader getImageLoader() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			initImageLoader();
		}

		return imageLoader;
	}

	@Override
	public synchronized ReceiverThread getReceiverThread() {
		// onCreate normally sets this already; the null branch covers only calls made before that.
		if (receiverThread == null) {
			receiverThread = new ReceiverThread(this);
			receiverThread.start();
		}
		return receiverThread;
	}

	@Override
	public synchronized VeldeRexAppConfig getSettings() {
		if (settings == null) {
			settings = new VeldeRexAppConfig(this);
		}

		return settings;
	}

	public synchronized void stopReceiverService() {
		try {
			Intent intent = new Intent(this, MeltaVoService.class);
			stopService(intent);
		} catch (Throwable e) {
			Logger.debug("VeldeRexAppImpl", "", e);
		}
	}

	@Override
	public void onCreate() {
		// Installed before super.onCreate so exceptions thrown during the rest of startup also
		// reach it.
		Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(
				"StackTraces"));
		super.onCreate();
		instance = this;

		ModuleInitializer.init(this);

		settings = new VeldeRexAppConfig(this);
		receiverThread = new ReceiverThread(this);
		receiverThread.start();

		ServiceRegistry.setFactory(new DefaultServiceFactory());
	}
}
