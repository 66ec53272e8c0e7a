/*
 * Tests the request protocol of ClientThread end to end. Each test gets a fresh model folder and a
 * TestServer on free ports, then connects one client that passes the handshake and sends commands
 * and paths as a real client would. Replies are read from the main connection and status texts
 * from the status connection.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import utilities.FileZipper;

public class ClientThreadTest {
    @Rule public TemporaryFolder folder=new TemporaryFolder();
    @Rule public Timeout timeout=Timeout.seconds(30);
    TestServer server;
    TestServer.Client client;
    File models;

    @Before
    public void connect() throws Exception {
        models=folder.newFolder("models");
        server=new TestServer(models, TestServer.freePorts());
        client=server.connect(TestServer.UUID);
        // Every test starts from an accepted connection, so a failing handshake shows up here
        // rather than in the request checks.
        assertEquals("ConnectionAccepted", client.messenger.receive());
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    String request(String command, String path) throws Exception {
        client.messenger.send(command);
        client.messenger.send(path);
        // Returns only the first reply text; callers read any further texts of the reply
        // themselves.
        return client.messenger.receive();
    }

    @Test
    public void listModelsSendsSubfoldersThenModelFiles() throws Exception {
        new File(models, "sub").mkdir();
        new File(models, "a.xml").createNewFile();
        new File(models, "b.TN").createNewFile();
        // c.txt has no model extension, so the expected count is 3: the folder and the two model
        // files.
        new File(models, "c.txt").createNewFile();
        assertEquals("Done", request("ListModels", ""));
        assertEquals("3", client.messenger.receive());
        assertEquals("sub/", client.messenger.receive());
        // The model files come in no fixed order, so they are compared as a set; the folder always
        // comes first because listModels sends folders before models.
        HashSet<String> files=new HashSet<String>();
        files.add(client.messenger.receive());
        files.add(client.messenger.receive());
        assertEquals(new HashSet<String>(Arrays.asList("a.xml", "b.TN")), files);
    }

    @Test
    public void getModelSendsZippedModel() throws Exception {
        byte[] content="<model/>".getBytes("UTF-8");
        Files.write(new File(models, "model.xml").toPath(), content);
        assertEquals("Done", request("GetModel", "model.xml"));
        File zip=new File(folder.getRoot(), "got.zip");
        File unzipped=new File(folder.getRoot(), "got.xml");
        client.messenger.receiveFile(zip);
        new FileZipper(System.out, System.err).decompress(zip, unzipped);
        assertArrayEquals(content, Files.readAllBytes(unzipped.toPath()));
    }

    @Test
    public void putModelStoresNewModelThenKeepsEqualOne() throws Exception {
        byte[] content="<new/>".getBytes("UTF-8");
        File upload=new File(folder.getRoot(), "upload.xml");
        File zip=new File(folder.getRoot(), "upload.zip");
        Files.write(upload.toPath(), content);
        new FileZipper(System.out, System.err).compress(upload, zip, false);
        // The same upload is sent twice: the first request stores the model, and the second finds
        // equal content and leaves it alone.
        String[] states={"stored", "unchanged"};
        for(int i=0;i<states.length;i++) {
            client.messenger.send("PutModel");
            client.messenger.send("put.xml");
            client.messenger.sendFile(zip);
            assertEquals("Done", client.messenger.receive());
            assertEquals("Model 'put.xml' "+states[i], client.statusMessenger.receive());
        }
        assertArrayEquals(content, Files.readAllBytes(new File(models, "put.xml").toPath()));
    }

    @Test
    public void failedRequestIsReportedAndNextIsServed() throws Exception {
        // A missing model and a missing folder each fail with a message naming the path, and an
        // unknown command fails with its own text. The last request shows that the session
        // survives all three.
        assertEquals("Failed", request("GetModel", "missing.xml"));
        assertTrue(client.statusMessenger.receive().contains("missing.xml"));
        assertEquals("Failed", request("ListModels", "missing"));
        assertTrue(client.statusMessenger.receive().contains("missing"));
        assertEquals("Failed", request("Rename", "a.xml"));
        assertEquals("Unknown command 'Rename'", client.statusMessenger.receive());
        assertEquals("Done", request("ListModels", ""));
    }
}
