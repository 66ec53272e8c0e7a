/*
 * Tests Server start-up, argument checks and the connection handshake. The server reads "Remote
 * Server.config" and writes "Remote Server.log" in the working directory, so the tests set and
 * read those files there rather than in the temporary folder.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import utilities.ConfigurationFile;

public class ServerTest {
    @Rule public TemporaryFolder folder=new TemporaryFolder();
    @Rule public Timeout timeout=Timeout.seconds(30);
    TestServer server;

    @After
    public void stop() throws Exception {
        if(server!=null) {
            server.stop();
        }
    }

    static String log() throws Exception {
        return new String(Files.readAllBytes(new File("Remote Server.log").toPath()));
    }

    @Test
    public void startFillsMissingKeysAndListensOnConfiguredPort() throws Exception {
        int port=TestServer.freePorts();
        // Starting from a config that holds only Port shows which keys the server adds, and that
        // the port in the file wins over the port 0 passed in.
        new File("Remote Server.config").delete();
        new ConfigurationFile("Remote Server.config").writeValue("Port", String.valueOf(port));
        server=new TestServer(folder.getRoot(), 0);
        ConfigurationFile configuration=new ConfigurationFile("Remote Server.config");
        assertEquals(String.valueOf(port), configuration.readValue("Port"));
        assertEquals("3", configuration.readValue("MaxConnections"));
        assertEquals("false", configuration.readValue("ClusterMode"));
        assertEquals(port, server.server.serverSocket.getLocalPort());
        // The status connection listens on the port after the main port, which is why freePorts
        // checks both.
        assertEquals(port+1, server.server.exceptionServer.getLocalPort());
        assertTrue(log().contains("Activated (Port="+port+")"));
    }

    @Test
    public void wrongStartPrintsUsage() throws Exception {
        PrintStream err=System.err;
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            // One argument gives "Missing arguments", and a directory that does not exist gives
            // its own text; both are followed by the usage line on System.err.
            Server.main(new String[] {"4445"});
            Server.main(new String[] {"4445", new File(folder.getRoot(), "missing").getPath()});
        }
        finally {
            System.setErr(err);
        }
        assertTrue(bytes.toString().contains("Missing arguments\nUsage: java server.Server"));
        assertTrue(bytes.toString().contains("missing' does not exist.\nUsage: java server.Server"));
    }

    @Test
    public void failedStartNamesConfigurationAndEndsOutputThread() throws Exception {
        int port=TestServer.freePorts();
        // Holding the port on the local host makes the server's bind fail, and the log must then
        // point to the port key of the config file.
        ServerSocket taken=new ServerSocket(port, 1, InetAddress.getLocalHost());
        try {
            Server.main(new String[] {String.valueOf(port), folder.getRoot().getPath()});
        }
        finally {
            taken.close();
        }
        assertTrue(log().contains("port property in the 'Remote Server.config' file helps"));
        // a log that can't be written fails the construction
        File log=new File("Remote Server.log");
        log.delete();
        // A folder with the log's name cannot be opened as a file, so the Server constructor
        // fails.
        log.mkdir();
        try {
            Server.main(new String[] {String.valueOf(port), folder.getRoot().getPath()});
        }
        finally {
            log.delete();
        }
        // After either failed start, no output reader thread of Server may keep running; each one
        // found gets five seconds to end.
        for(Thread thread : Thread.getAllStackTraces().keySet()) {
            if(thread.getClass().getName().equals("server.Server$OutputReaderThread")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void handshakeAcceptsRefusesAndFreesSlots() throws Exception {
        // With MaxConnections at 1, the first accepted client fills the only slot.
        new ConfigurationFile("Remote Server.config").writeValue("MaxConnections", "1");
        server=new TestServer(folder.getRoot(), TestServer.freePorts());
        TestServer.Client first=server.connect(TestServer.UUID);
        assertEquals("ConnectionAccepted", first.messenger.receive());
        first.messenger.send("ListModels");
        first.messenger.send("");
        assertEquals("Done", first.messenger.receive());

        // A client that connects and closes without a UUID, and one with a wrong UUID, must not
        // take the slot; the wrong one sees its main connection closed, so read gives -1. A right
        // UUID is then refused while the slot is taken.
        server.new Client().close();
        assertEquals(-1, server.connect("wrong").main.getInputStream().read());
        assertEquals("ConnectionRefused", server.connect(TestServer.UUID).messenger.receive());

        first.close();
        // Joining the first client's thread waits until it has closed its sockets, after which a
        // new client is accepted again.
        server.server.clientThreadList.get(0).join();
        assertEquals("ConnectionAccepted", server.connect(TestServer.UUID).messenger.receive());
    }
}
