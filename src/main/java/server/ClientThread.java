/*
 * Serves one client in a loop. Each pass reads a command text and a path text from the main
 * connection, resolves the path inside the model directory, and then lists a folder, sends a
 * zipped model or stores an uploaded one. Every served request starts its reply with "Done". A
 * failed request instead sends "Failed" on the main connection and the exception message on the
 * exception connection, and the loop then waits for the next request. The static modelMonitor,
 * keyed by canonical path, keeps threads from reading and writing the same model file at once.
 */
package server;

import communication.ProtocolException;
import communication.SocketMessenger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;

import utilities.DirectoryFilter;
import utilities.FileFilter;
import utilities.FileZipper;
import utilities.MyFile;
import utilities.StringMonitor;

/**
 * Thread that serves one connected client with the model files of the model directory.
 * A request is a command and a path relative to the model directory, both sent as texts on the
 * main connection; status messages go to the client on the exception connection.
 */
public class ClientThread extends Thread {
    static final StringMonitor modelMonitor=new StringMonitor();	//holds a model file while it is read or stored; shared by all client threads
    Socket client;							//main connection
    Socket exceptionClient;					//connection for exceptions and other status messages
    SocketMessenger messenger;				//messenger on the main connection
    SocketMessenger exceptionMessenger;		//messenger on the exception connection
    Server server;

    /**
     * Creates the thread for an accepted client.
     * @param client: the main connection
     * @param exceptionClient: the connection for exceptions and other status messages
     * @param messenger: the messenger on the main connection
     * @param server: the server that accepted the client
     */
    public ClientThread(Socket client, Socket exceptionClient, SocketMessenger messenger, Server server) throws IOException {
        this.client=client;
        this.exceptionClient=exceptionClient;
        this.messenger=messenger;
        this.exceptionMessenger=new SocketMessenger(exceptionClient);
        this.server=server;
    }

    /**
     * Serves the requests of the client until it closes its main connection.
     */
    public void run() {
        try {
            while(true) {
                String command;
                try {
                    command=messenger.receive();
                }
                catch(ProtocolException e) {
                    // The client closed its main connection.
                    break;
                }
                // A connection that ends after the command but before the path throws
                // ProtocolException here, outside the inner catch, so the session ends through the
                // outer catch and is logged.
                String path=messenger.receive();
                try {
                    serve(command, path);
                    server.writeLine(command+" '"+path+"' served");
                }
                catch(IOException | ProtocolException e) {
                    // The client waits for one reply text, so a failed request still answers
                    // "Failed" on the main connection; the reason follows on the exception
                    // connection.
                    messenger.send("Failed");
                    exceptionMessenger.send(e.getMessage());
                    server.writeExceptionLine(command+" '"+path+"' failed", e);
                }
            }
        }
        catch(Exception e) {
            // An I/O failure outside a request, while receiving or sending, ends the session here.
            server.writeExceptionLine(e);
        }
        finally {
            // Both sockets are closed however the loop ended.
            try {
                client.close();
                exceptionClient.close();
            }
            catch(IOException e) {
                server.writeExceptionLine(e);
            }
            server.writeLine("Client "+client.getInetAddress()+" left");
        }
    }

    /**
     * Serves one request.
     * @param command: ListModels, GetModel or PutModel
     * @param path: the folder or file relative to the model directory
     */
    void serve(String command, String path) throws IOException, ProtocolException {
        // An empty path resolves to the model directory itself, so ("ListModels", "") lists the
        // top folder.
        File file=new File(server.modelDirectory, path);
        if(command.equals("ListModels")) {
            listModels(file);
        }
        else if(command.equals("GetModel")) {
            getModel(file);
        }
        else if(command.equals("PutModel")) {
            putModel(file, path);
        }
        else {
            throw new ProtocolException("Unknown command '"+command+"'");
        }
    }

    /**
     * Sends "Done", the number of entries, then the subfolders with "/" appended and the model files.
     * @param folder: the folder to list
     */
    void listModels(File folder) throws IOException {
        String[] folders=folder.list(new DirectoryFilter());
        String[] models=folder.list(new FileFilter("xml TN"));
        // list gives null when the file is not a folder or cannot be read. Checking before
        // anything is sent means the client gets "Failed" instead of a partial "Done" reply.
        if(folders==null || models==null) {
            throw new FileNotFoundException("Folder '"+folder+"' not found");
        }
        messenger.send("Done");
        // The count tells the client how many name texts follow; for example, one folder and two
        // model files give "3".
        messenger.send(String.valueOf(folders.length+models.length));
        for(int i=0;i<folders.length;i++) {
            messenger.send(folders[i]+"/");
        }
        for(int i=0;i<models.length;i++) {
            messenger.send(models[i]);
        }
    }

    /**
     * Sends "Done", then the model compressed to a zip file.
     * @param model: the model file
     */
    void getModel(File model) throws IOException {
        File zipFile=File.createTempFile("model", ".zip", server.mainDirectory);
        try {
            // The canonical path is the lock key, so two spellings of the same file, such as
            // "a/../m.xml" and "m.xml", share one lock.
            String key=model.getCanonicalPath();
            modelMonitor.enter(key);
            try {
                new FileZipper(server.out, server.err).compress(model, zipFile, false);
            }
            finally {
                modelMonitor.exit(key);
            }
            // Sending happens after the lock is released, so a slow transfer does not hold the
            // model; the zip already holds its own copy of the content.
            messenger.send("Done");
            messenger.sendFile(zipFile);
        }
        finally {
            // The temporary zip is removed on every path, including a failed compression or send.
            zipFile.delete();
        }
    }

    /**
     * Receives the zipped model, stores it unless the model file has the same content, sends "Done"
     * and tells on the exception connection whether the model was stored.
     * @param model: the model file
     * @param path: the model file as the client named it
     */
    void putModel(File model, String path) throws IOException, ProtocolException {
        File zipFile=File.createTempFile("model", ".zip", server.mainDirectory);
        File received=File.createTempFile("model", null, server.mainDirectory);
        try {
            messenger.receiveFile(zipFile);
            // Receiving and unzipping happen before the lock is taken, so only the compare and the
            // copy hold the model.
            new FileZipper(server.out, server.err).decompress(zipFile, received);
            boolean unchanged;
            String key=model.getCanonicalPath();
            modelMonitor.enter(key);
            try {
                // A model whose bytes already equal the upload is not rewritten, and a missing
                // model is always copied.
                unchanged=model.exists() && MyFile.compareFilesContent(model, received);
                if(!unchanged) {
                    MyFile.copy(received, model);
                }
            }
            finally {
                modelMonitor.exit(key);
            }
            messenger.send("Done");
            exceptionMessenger.send("Model '"+path+"' "+(unchanged ? "unchanged" : "stored"));
        }
        finally {
            zipFile.delete();
            received.delete();
        }
    }
}
