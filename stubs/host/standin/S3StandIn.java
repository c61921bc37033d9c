/*
 * Starts the S3 stand-in (S3Proxy, see stubs/s3/s3-standin.sh, which the build has prepared in
 * target/s3) as its own process, once per test JVM, and stops that process when the JVM ends.
 * The JVM settings in pom.xml point the AWS SDK's default endpoint at it.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class S3StandIn {
    public static final String BUCKET = "photoimaging";
    /** The app's PREF_URL for the stand-in: the bucket with /user after it. */
    public static final String URL = BUCKET + "/user";

    public static File folder() {
        return new File(System.getProperty("basedir", "."), "target/s3");
    }

    /** Where the server keeps the bucket's objects, one file per key. */
    public static File bucket() {
        return new File(folder(), "data/" + BUCKET);
    }

    public static synchronized void start() throws IOException, InterruptedException {
        // A system property, not a field: Robolectric may load this class more than once.
        if (System.getProperty("standin.s3.started") != null) {
            return;
        }
        File folder = folder();
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-jar", "s3proxy.jar", "--properties", "s3proxy.properties")
                .directory(folder).redirectErrorStream(true)
                .redirectOutput(new File(folder, "s3proxy.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                break;
            } catch (IOException notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IOException("the S3 stand-in did not start, see " + new File(folder, "s3proxy.log"));
                }
                Thread.sleep(200);
            }
        }
        System.setProperty("standin.s3.started", "true");
    }
}
