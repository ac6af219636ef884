/*
 * Starts Apache FtpServer (the served package) as the FTP test server on 127.0.0.1, for runs and
 * tests: user speedtest, password speedtest, a home folder holding speedtest.bin of random bytes,
 * uploads allowed, and explicit TLS (AUTH TLS) with a self-signed key that keytool makes once.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.FtpTestServer [-Dexec.args="PORT FOLDER"]
 */
package stubs;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Random;

public class FtpTestServer {

    public static final String USER = "speedtest";
    public static final String FILE = "speedtest.bin";

    private final FtpServer server;
    private final Listener listener;

    public FtpTestServer(int port, File folder, int fileSize) throws IOException, FtpException, InterruptedException {
        File home = new File(folder, "home");
        home.mkdirs();
        byte[] bytes = new byte[fileSize];
        new Random().nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(new File(home, FILE))) {
            out.write(bytes);
        }
        File keystore = new File(folder, "ftp-keystore.jks");
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "JKS", "-keystore", keystore.getPath(),
                    "-storepass", USER, "-keypass", USER).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword(USER);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
        listenerFactory.setImplicitSsl(false);
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory serverFactory = new FtpServerFactory();
        listener = listenerFactory.createListener();
        serverFactory.addListener("default", listener);
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(USER);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        server.start();
    }

    public int getPort() {
        return listener.getPort();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        FtpTestServer server = new FtpTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 2121,
                new File(args.length > 1 ? args[1] : "target/ftp"), 10000000);
        System.out.println("FTP test server on 127.0.0.1:" + server.getPort() + ", user and password " + USER + ", file " + FILE);
    }
}
