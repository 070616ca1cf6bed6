// Stands in for the system's media session service, which Robolectric leaves a no-op proxy, so that nothing a
// MediaController sends reaches the session: here a controller's commands and transport controls reach the session's
// callback, and the session's playback state, metadata and events reach the controllers' callbacks, as through the
// system on a device. robolectric.properties names it for every test and the start.
package stubhost;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSessionManager.class)
public class HostMediaSessions extends ShadowMediaSessionManager {
	@RealObject MediaSessionManager manager;

	@Implementation
	@Override
	protected void __constructor__(Context context) {
		super.__constructor__(context);
		ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, (m, a) ->
				m.getName().equals("createSession") ? new Session((ISessionCallback) a[1]).session : null));
	}

	/** One session: its callback, what it last published, and its controllers' callbacks. */
	static class Session {
		final ISessionCallback callback;
		final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
		PlaybackState state;
		MediaMetadata metadata;
		final ISessionController controller = proxy(ISessionController.class, this::control);
		final ISession session = proxy(ISession.class, (m, a) -> {
			switch (m.getName()) {
				case "getController": return controller;
				case "setPlaybackState": state = (PlaybackState) a[0]; break;
				case "setMetadata": metadata = (MediaMetadata) a[0]; break;
				case "sendEvent": break;
				default: return null;
			}
			for (ISessionControllerCallback c : controllers) {
				if (m.getName().equals("sendEvent")) c.onEvent((String) a[0], (Bundle) a[1]);
				else if (m.getName().equals("setMetadata")) c.onMetadataChanged(metadata);
				else c.onPlaybackStateChanged(state);
			}
			return Boolean.TRUE;
		});

		Session(ISessionCallback callback) {
			this.callback = callback;
		}

		// A controller's call X(package, args...) reaches the callback's onX(package, pid, uid, args...);
		// sendCommand and sendCustomAction reach onCommand and onCustomAction.
		private Object control(Method m, Object[] a) throws Exception {
			String name = m.getName();
			switch (name) {
				case "registerCallback": controllers.add((ISessionControllerCallback) a[1]); return Boolean.TRUE;
				case "unregisterCallback": controllers.remove(a[0]); return Boolean.TRUE;
				case "getPlaybackState": return state;
				case "getMetadata": return metadata;
			}
			String target = "on" + (name.startsWith("send") ? name.substring(4) : Character.toUpperCase(name.charAt(0)) + name.substring(1));
			for (Method on : ISessionCallback.class.getMethods()) {
				if (on.getName().equals(target) && a != null && on.getParameterCount() == a.length + 2) {
					Object[] args = new Object[a.length + 2];
					args[0] = a[0];
					args[1] = Process.myPid();
					args[2] = Process.myUid();
					System.arraycopy(a, 1, args, 3, a.length - 1);
					on.invoke(callback, args);
					return Boolean.TRUE;
				}
			}
			return null;
		}
	}

	interface Handler {
		Object call(Method m, Object[] a) throws Exception;
	}

	// An interface whose calls go to the handler; a null answer falls back to Robolectric's no-op proxy.
	static <T> T proxy(Class<T> type, Handler handler) {
		T fallback = ReflectionHelpers.createDeepProxy(type);
		Binder binder = new Binder();
		Object p = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
			if (m.getName().equals("asBinder")) return binder;
			Object answer = handler.call(m, a);
			return answer != null ? (m.getReturnType() == void.class ? null : answer) : m.invoke(fallback, a);
		});
		binder.attachInterface((IInterface) p, type.getName());
		return type.cast(p);
	}
}
