package edu.cmu.cs.stage3.alice.scenegraph.renderer;

import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.RendererEvent;
import edu.cmu.cs.stage3.alice.scenegraph.renderer.event.RendererListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the 3D scene-graph library's renderer, which no registry serves; the DirectX
 * renderer is not rebuilt. Its thread calls the idle listeners every 15 ms and has its targets
 * draw whatever changed. A listener's throw is printed and the loop goes on.
 */
public abstract class Renderer {
	final List<RendererListener> listeners = new CopyOnWriteArrayList<>();
	final List<OnscreenRenderTarget> targets = new CopyOnWriteArrayList<>();
	Thread thread;

	public OnscreenRenderTarget createHeavyweightOnscreenRenderTarget() {
		OnscreenRenderTarget target = new OnscreenRenderTarget(this);
		targets.add(target);
		if (thread == null) {
			thread = new Thread(this::run, "renderer");
			thread.setDaemon(true);
			thread.start();
		}
		return target;
	}

	public DisplayDriver[] getDisplayDrivers() {
		return new DisplayDriver[] { new DisplayDriver() };
	}

	public void addRendererListener(RendererListener listener) {
		listeners.add(listener);
	}

	void run() {
		while (true) {
			for (RendererListener listener : listeners) {
				try {
					listener.idle(new RendererEvent(this));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			for (OnscreenRenderTarget target : targets)
				target.renderIfDirty();
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
