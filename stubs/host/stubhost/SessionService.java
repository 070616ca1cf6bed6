// Stands in for the system's media session service, which Robolectric leaves out (its MediaSessionManager talks to
// an empty proxy): it links each MediaSession of the process with the MediaControllers of its token, as system_server
// does between processes. Controllers' calls and media keys reach the session's callback, the session's state,
// metadata and events reach the controllers' callbacks, and volume keys move the music stream's volume.
// Registered in src/test/resources/robolectric.properties.
package stubhost;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts one proxy in place of the system's session manager service. Its createSession builds a
 * Session whose controller proxy turns controller calls into session callback calls, and whose
 * session proxy stores state for the controllers' getters and notifies registered controller
 * callbacks. Unlike the system service, every other manager call does nothing and returns null,
 * false or zero.
 */
public class SessionService {
	static final ISessionManager SERVICE = proxy(ISessionManager.class, (m, a) -> {
		if (m.getName().equals("createSession")) return new Session((String) a[0], (String) a[2], (ISessionCallback) a[1]).session;
		if (m.getName().startsWith("dispatchVolumeKeyEvent"))
			for (Object o : a)
				if (o instanceof KeyEvent && ((KeyEvent) o).getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
					int v = am.getStreamVolume(AudioManager.STREAM_MUSIC) + (((KeyEvent) o).getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
					am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), v)), 0);
				}
		return null;
	});

	/** Every MediaSessionManager talks to the stand-in. */
	@Implements(MediaSessionManager.class)
	public static class Manager extends ShadowMediaSessionManager {
		@RealObject MediaSessionManager manager;

		@Implementation
		@Override
		protected void __constructor__(Context context) {
			super.__constructor__(context);
			ReflectionHelpers.setField(manager, "mService", SERVICE);
		}
	}

	/** Lets the real MediaController talk to its session's binder instead of Robolectric's shadow. */
	@Implements(MediaController.class)
	public static class RealMediaController {
	}

	interface Calls {
		Object call(Method m, Object[] a) throws Exception;
	}

	static <T> T proxy(Class<T> type, Calls h) {
		Binder binder = new Binder();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			if (m.getName().equals("asBinder")) return binder;
			if (m.getDeclaringClass() == Object.class) return m.invoke(binder, a);
			try {
				Object r = h.call(m, a);
				return r != null || !m.getReturnType().isPrimitive() ? r
						: m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	static class Session {
		final Map<String, Object> state = new HashMap<>();
		final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
		final ISession session;
		final ISessionController controller;

		Session(String pkg, String tag, ISessionCallback callback) {
			state.put("getPackageName", pkg);
			state.put("getTag", tag);
			controller = proxy(ISessionController.class, (m, a) -> {
				String name = m.getName();
				if (name.equals("registerCallback")) controllers.add((ISessionControllerCallback) a[1]);
				else if (name.equals("unregisterCallback")) controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) a[0]).asBinder());
				else if (name.startsWith("get")) return state.get(name);
				else if (name.equals("sendMediaButton")) {
					callback.onMediaButton((String) a[0], Process.myPid(), Process.myUid(),
							new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]), 0, null);
					return true;
				} else {
					// a call X(package, args...) reaches the session as onX(package, pid, uid, args...), sendX as onX
					String on = "on" + Character.toUpperCase(name.charAt(name.startsWith("send") ? 4 : 0))
							+ name.substring(name.startsWith("send") ? 5 : 1);
					for (Method t : ISessionCallback.class.getMethods())
						if (t.getName().equals(on) && t.getParameterCount() == a.length + 2) {
							Object[] args = new Object[a.length + 2];
							args[0] = a[0];
							args[1] = Process.myPid();
							args[2] = Process.myUid();
							System.arraycopy(a, 1, args, 3, a.length - 1);
							t.invoke(callback, args);
						}
				}
				return null;
			});
			session = proxy(ISession.class, (m, a) -> {
				// Session calls not listed here, such as setActive or setQueue, are accepted and
				// ignored, whereas the system service acts on them.
				switch (m.getName()) {
					case "getController": return controller;
					case "sendEvent": for (ISessionControllerCallback c : controllers) c.onEvent((String) a[0], (Bundle) a[1]); break;
					case "setPlaybackState":
						state.put("getPlaybackState", a[0]);
						for (ISessionControllerCallback c : controllers) c.onPlaybackStateChanged((PlaybackState) a[0]);
						break;
					case "setMetadata":
						state.put("getMetadata", a[0]);
						for (ISessionControllerCallback c : controllers) c.onMetadataChanged((MediaMetadata) a[0]);
						break;
					case "setExtras": state.put("getExtras", a[0]); break;
					case "setFlags": state.put("getFlags", (long) (int) a[0]); break;
					case "destroySession":
						for (ISessionControllerCallback c : controllers) c.onSessionDestroyed();
						controllers.clear();
						break;
				}
				return null;
			});
		}
	}
}
