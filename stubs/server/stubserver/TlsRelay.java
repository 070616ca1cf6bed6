// Stands in for a station's https host whose certificate no one trusts: a TLS port on 127.0.0.1 with a self-signed
// certificate (made by the JDK's keytool) that relays each connection to a plain port, e.g. the stub's stream port.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TlsRelay {
	/** Starts the relay to 127.0.0.1:plainPort; answers its port. */
	public static int start(int plainPort) throws Exception {
		File ks = File.createTempFile("stub", ".p12");
		ks.delete();
		char[] pw = "stubpass".toCharArray();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
				"-storepass", "stubpass", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-alias", "stub").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		p.waitFor();
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, pw);
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				Socket in = ss.accept(), out = new Socket("127.0.0.1", plainPort);
				daemon(() -> {
					try (in; out) {
						in.getInputStream().transferTo(out.getOutputStream());
					}
				});
				daemon(() -> out.getInputStream().transferTo(in.getOutputStream()));
			}
		});
		return ss.getLocalPort();
	}

	/** The port the stub server's streams are served on (where its /stream/... redirects). */
	public static int streamPort(StubServer server) throws IOException {
		return new URL(server.streamBase()).getPort();
	}

	interface Io {
		void run() throws IOException;
	}

	private static void daemon(Io io) {
		Thread t = new Thread(() -> {
			try {
				io.run();
			} catch (IOException e) {
				// a side went away (or refused the certificate)
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
