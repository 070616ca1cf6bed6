// Stands in for the system's media session service, which hands a MediaController's calls (sendCommand,
// playFromMediaId ...) to the session's callback. Under Robolectric the token's controller binder drops them; link()
// gives the session's token a binder that passes each call on to the session's own callback stub, as the system
// does on a device. Calls without a callback counterpart keep Robolectric's answer.
package stubhost;

import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Process;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SessionLink {
	public static void link(MediaSession session) {
		MediaSession.Token token = session.getSessionToken();
		ISessionController robolectric = token.getBinder();
		Object callback = ReflectionHelpers.getField(session, "mCbStub");
		Binder binder = new Binder();
		ISessionController link = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
				new Class<?>[] {ISessionController.class}, (proxy, m, args) -> {
					if (m.getName().equals("asBinder")) return binder;
					// sendCommand(package, ...) reaches onCommand(package, pid, uid, ...), play(package) onPlay(...) and so on
					String name = m.getName().equals("sendCommand") ? "onCommand"
							: "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
					for (Method target : callback.getClass().getMethods())
						if (args != null && target.getName().equals(name) && target.getParameterCount() == args.length + 2) {
							Object[] a = new Object[args.length + 2];
							a[0] = args[0];
							a[1] = Process.myPid();
							a[2] = Process.myUid();
							System.arraycopy(args, 1, a, 3, args.length - 1);
							return target.invoke(callback, a);
						}
					return m.invoke(robolectric, args);
				});
		binder.attachInterface(link, ISessionController.class.getName());
		ReflectionHelpers.setField(token, "mBinder", link);
	}
}
