package com.ixlavio.android.video;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES10;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that draws with OpenGL ES on a thread of its own, the way GLSurfaceView does,
 * for the camera, call and recorded-file views. On top of that it tells a GLThreadListener when
 * its GL thread ends, on that thread, so that native renderers are freed on the thread that
 * made them.
 *
 * The GL thread sets EGL up through EGL14. Renderers get a GL10 whose calls go to GLES10 on
 * the current context, and no EGL10 config (null).
 */
public class BaseGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = BaseGLSurfaceView.class.getSimpleName();

	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	/**
	 * Continuous rendering draws at most one frame in this many milliseconds.
	 */
	private static final long FRAME_INTERVAL_MS = 16;

	/**
	 * Draws the view's frames; every method runs on the GL thread with the context current.
	 */
	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	/**
	 * Told on the GL thread when that thread ends, before its EGL context is released.
	 */
	public interface GLThreadListener
	{
		void onDestroy();
	}

	/**
	 * GL10 calls made by renderers, each passed to the GLES10 method of the same name.
	 */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, new InvocationHandler()
	{
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			try {
				return GLES10.class.getMethod(method.getName(), method.getParameterTypes()).invoke(null, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	});

	private final Object glLock = new Object();
	private GLThread glThread = null;
	private Renderer renderer = null;
	private GLThreadListener glThreadListener = null;
	private int eglContextClientVersion = 1;
	/** red, green, blue, alpha, depth and stencil sizes */
	private int[] configSizes = { 8, 8, 8, 0, 16, 0 };
	private int renderMode = RENDERMODE_CONTINUOUSLY;
	private boolean detached = false;

	public BaseGLSurfaceView(Context context)
	{
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * Must be called before setRenderer.
	 */
	public void setEGLContextClientVersion(int version)
	{
		eglContextClientVersion = version;
	}

	/**
	 * Must be called before setRenderer.
	 */
	public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize)
	{
		configSizes = new int[] { redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize };
	}

	public void setRenderer(Renderer renderer)
	{
		setRenderer(renderer, null);
	}

	/**
	 * Starts the GL thread; a view takes one renderer only. The listener may be null.
	 */
	public void setRenderer(Renderer renderer, GLThreadListener listener)
	{
		if (glThread != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
		this.renderer = renderer;
		this.glThreadListener = listener;
		glThread = new GLThread();
		glThread.start();
	}

	public void setRenderMode(int renderMode)
	{
		synchronized (glLock) {
			this.renderMode = renderMode;
			glLock.notifyAll();
		}
	}

	/**
	 * Runs r on the GL thread, ahead of the next frame.
	 */
	public void queueEvent(Runnable r)
	{
		synchronized (glLock) {
			if (glThread != null) {
				glThread.events.add(r);
				glLock.notifyAll();
			}
		}
	}

	/**
	 * Stops drawing and releases the EGL context until onResume.
	 */
	public void onPause()
	{
		synchronized (glLock) {
			if (glThread != null) {
				glThread.paused = true;
				glLock.notifyAll();
				glThread.waitForSurfaceReleased();
			}
		}
	}

	public void onResume()
	{
		synchronized (glLock) {
			if (glThread != null) {
				glThread.paused = false;
				glThread.renderRequested = true;
				glLock.notifyAll();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		synchronized (glLock) {
			if (glThread != null) {
				glThread.hasSurface = true;
				glLock.notifyAll();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		synchronized (glLock) {
			if (glThread != null) {
				glThread.width = width;
				glThread.height = height;
				glThread.sizeChanged = true;
				glLock.notifyAll();
			}
		}
	}

	/**
	 * Returns once the GL thread has stopped drawing to the surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		synchronized (glLock) {
			if (glThread != null) {
				glThread.hasSurface = false;
				glLock.notifyAll();
				glThread.waitForSurfaceReleased();
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A view detached and attached again gets a new GL thread for the same renderer.
		if (detached && renderer != null) {
			glThread = new GLThread();
			glThread.start();
		}
		detached = false;
	}

	/**
	 * Ends the GL thread; its listener is told on the way out.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		GLThread thread = glThread;
		if (thread != null) {
			synchronized (glLock) {
				thread.exit = true;
				glLock.notifyAll();
			}
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			glThread = null;
		}
		detached = true;
		super.onDetachedFromWindow();
	}

	private class GLThread extends Thread
	{
		// guarded by glLock
		boolean exit = false;
		boolean exited = false;
		boolean paused = false;
		boolean hasSurface = false;
		boolean sizeChanged = true;
		boolean renderRequested = true;
		boolean surfaceReleased = true;
		int width = 0;
		int height = 0;
		final ArrayList<Runnable> events = new ArrayList<Runnable>();

		// used on this thread only
		private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
		private android.opengl.EGLConfig eglConfig = null;
		private android.opengl.EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
		private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
		private long nextFrameAt = 0;

		GLThread()
		{
			super("GLThread");
		}

		@Override
		public void run()
		{
			setName("GLThread " + getId());
			try {
				guardedRun();
			} catch (InterruptedException e) {
				// asked to end
			} finally {
				try {
					if (glThreadListener != null) {
						glThreadListener.onDestroy();
					}
				} finally {
					synchronized (glLock) {
						releaseSurface();
						releaseContext();
						exited = true;
						glLock.notifyAll();
					}
				}
			}
		}

		/**
		 * Waits, holding glLock, until this thread draws no more to a surface.
		 */
		void waitForSurfaceReleased()
		{
			while (!exited && isAlive() && !surfaceReleased && Thread.currentThread() != this) {
				try {
					glLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		private void guardedRun() throws InterruptedException
		{
			while (true) {
				Runnable event = null;
				boolean changeSize;
				int w, h;
				synchronized (glLock) {
					while (true) {
						// Queued events still run when the thread is asked to end.
						if (!events.isEmpty()) {
							event = events.remove(0);
							break;
						}
						if (exit) {
							return;
						}
						boolean drawable = hasSurface && !paused;
						if (!drawable) {
							releaseSurface();
							if (paused) {
								releaseContext();
							}
							if (!surfaceReleased) {
								surfaceReleased = true;
								glLock.notifyAll();
							}
						}
						if (drawable && width > 0 && height > 0) {
							if (sizeChanged || renderRequested) {
								break;
							}
							if (renderMode == RENDERMODE_CONTINUOUSLY) {
								long wait = nextFrameAt - System.currentTimeMillis();
								if (wait <= 0) {
									break;
								}
								glLock.wait(wait);
								continue;
							}
						}
						glLock.wait();
					}
					if (event == null) {
						changeSize = sizeChanged;
						sizeChanged = false;
						renderRequested = false;
						surfaceReleased = false;
						w = width;
						h = height;
					} else {
						changeSize = false;
						w = h = 0;
					}
				}

				if (event != null) {
					event.run();
					continue;
				}

				boolean newContext = false;
				if (eglContext == EGL14.EGL_NO_CONTEXT) {
					createContext();
					newContext = true;
				}
				if (eglSurface == EGL14.EGL_NO_SURFACE) {
					createSurface();
					changeSize = true;
				}
				if (newContext) {
					renderer.onSurfaceCreated(GL, null);
				}
				if (changeSize) {
					renderer.onSurfaceChanged(GL, w, h);
				}
				nextFrameAt = System.currentTimeMillis() + FRAME_INTERVAL_MS;
				renderer.onDrawFrame(GL);
				if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
					int error = EGL14.eglGetError();
					Log.w(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(error));
					synchronized (glLock) {
						// The surface is gone; a lost context is made again, and the renderer
						// told so through onSurfaceCreated.
						releaseSurface();
						if (error == EGL14.EGL_CONTEXT_LOST) {
							releaseContext();
						}
					}
				}
			}
		}

		private void createContext()
		{
			eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			if (eglDisplay == null || eglDisplay == EGL14.EGL_NO_DISPLAY) {
				throw new RuntimeException("eglGetDisplay failed");
			}
			int[] version = new int[2];
			if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
				throw new RuntimeException("eglInitialize failed");
			}
			int renderableType = eglContextClientVersion >= 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT;
			int[] attributes = {
					EGL14.EGL_RED_SIZE, configSizes[0],
					EGL14.EGL_GREEN_SIZE, configSizes[1],
					EGL14.EGL_BLUE_SIZE, configSizes[2],
					EGL14.EGL_ALPHA_SIZE, configSizes[3],
					EGL14.EGL_DEPTH_SIZE, configSizes[4],
					EGL14.EGL_STENCIL_SIZE, configSizes[5],
					EGL14.EGL_RENDERABLE_TYPE, renderableType,
					EGL14.EGL_NONE };
			android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
			int[] count = new int[1];
			if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
				throw new IllegalArgumentException("No EGL config matches " + configSizes[0] + "/" + configSizes[1]
						+ "/" + configSizes[2] + "/" + configSizes[3] + " depth " + configSizes[4] + " stencil " + configSizes[5]);
			}
			eglConfig = configs[0];
			int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion, EGL14.EGL_NONE };
			eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
			if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
				eglContext = EGL14.EGL_NO_CONTEXT;
				throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
			}
		}

		private void createSurface()
		{
			int[] surfaceAttributes = { EGL14.EGL_NONE };
			eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), surfaceAttributes, 0);
			if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
				eglSurface = EGL14.EGL_NO_SURFACE;
				throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
			}
			if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
				throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
			}
		}

		private void releaseSurface()
		{
			if (eglSurface != EGL14.EGL_NO_SURFACE) {
				EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				EGL14.eglDestroySurface(eglDisplay, eglSurface);
				eglSurface = EGL14.EGL_NO_SURFACE;
			}
		}

		private void releaseContext()
		{
			if (eglContext != EGL14.EGL_NO_CONTEXT) {
				EGL14.eglDestroyContext(eglDisplay, eglContext);
				eglContext = EGL14.EGL_NO_CONTEXT;
			}
			if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
				EGL14.eglTerminate(eglDisplay);
				eglDisplay = EGL14.EGL_NO_DISPLAY;
			}
		}
	}
}
