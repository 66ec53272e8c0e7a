package server;

import communication.ProtocolException;
import communication.SocketMessenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utilities.ConfigurationFile;

/**
 * Server main class to accept incoming connections.
 * When a connection is accepted a ClientThread is created to
 * serve the client
 */
public class Server {
    ServerSocket serverSocket;				//server socket waiting for connections
    ServerSocket exceptionServer;			//server socket waiting for a connection that will be used to
    //send exceptions and other status messages from the server to the client
    public boolean isActivated;
    boolean clusterMode;
    int port=0;								//listening port
    int maxConnections;						//maximum number of connections
    List<ClientThread> clientThreadList;	//list of all current clients
    String iniPath;							//path of the ini file
    File mainDirectory;						//working directory
    File modelDirectory;					//model directory
    PrintStream logFileWriter;
    PrintStream out;							//text output window
    PrintStream err;							//text output window
    OutputReaderThread outputReaderThread;	//used to serve all ClientThreads for output and error logging

    /**
     * Thread that is used to serve all ClientThreads concerning output and error logging.
     */
    private class OutputReaderThread extends Thread {
        /**
         * Each buffer holds at most one pending line; writers wait until the reader thread has
         * printed and emptied it.
         */
        private StringBuffer clientThreadOutputBuffer=new StringBuffer();
        private StringBuffer clientThreadErrorBuffer=new StringBuffer();
        public boolean terminate;

        OutputReaderThread() {
        }

        /**
         * Blocks while an earlier output line is still pending, then hands over this line and
         * wakes the reader loop.
         */
        public synchronized void writeLine(Object object) {
            try {
                while(clientThreadOutputBuffer.length()>0) {
                    wait();
                }
                clientThreadOutputBuffer.append(object);
                notifyAll();
            }
            catch(InterruptedException e) {
                e.printStackTrace(err);
                Thread.currentThread().interrupt();
            }
        }

        public synchronized void writeErrorLine(Object object) {
            try {
                while(clientThreadErrorBuffer.length()>0) {
                    wait();
                }
                clientThreadErrorBuffer.append(object);
                notifyAll();
            }
            catch(InterruptedException e) {
                e.printStackTrace(err);
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Sets terminate and wakes the reader loop, which prints the pending lines and ends.
         */
        public synchronized void finish() {
            terminate=true;
            notifyAll();
        }

        public void run() {
            try {
                synchronized(this) {
                    while(!terminate) {
                        // The wait releases this monitor, so writeLine and writeErrorLine can fill
                        // a buffer meanwhile.
                        while(clientThreadOutputBuffer.length()==0 && clientThreadErrorBuffer.length()==0 && !terminate) {
                            wait();
                        }
                        // Within one pass a pending output line is printed before a pending error
                        // line.
                        if(clientThreadOutputBuffer.length()>0) {
                            out.println(clientThreadOutputBuffer.toString());
                            clientThreadOutputBuffer.delete(0, clientThreadOutputBuffer.length());
                            notify();
                        }
                        if(clientThreadErrorBuffer.length()>0) {
                            err.println(clientThreadErrorBuffer.toString());
                            clientThreadErrorBuffer.delete(0, clientThreadErrorBuffer.length());
                            notify();
                        }
                    }
                }
            }
            catch(InterruptedException ex) {
                ex.printStackTrace(err);
                interrupt();
            }
        }
    }

    /**
     * Creates the Server-object using the port, model-, and output path.
     * @param serverPort: the port to listen
     * @param modeldir: the path TimeNET models
     * @param out: text output
     * @param err: text error output
     */
    public Server(int serverPort, File modeldir, PrintStream out, PrintStream err) throws IOException {
        //registers the Shutdown-hook
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        //creates the thread that serves all ClientThreads concerning output and error logging
        outputReaderThread = new OutputReaderThread();

        // A port of 0 means the Port value from the configuration file is used in activate.
        this.port=serverPort;
        this.out=out;
        this.err=err;
        mainDirectory=new File(System.getProperty("user.dir")).getCanonicalFile();
        modelDirectory=modeldir;
        iniPath="Remote Server.config";
        // Must run before activate, which parses Port and MaxConnections from the file and fails
        // on a missing value.
        initIniFile();

        // Log file
        String logfileName="Remote Server.log";
        File logfilePath=new File(logfileName);
        if(!logfilePath.exists()) {
            logfilePath.createNewFile();
        }
        // The stream is not opened in append mode, so the log is truncated at every start.
        logFileWriter=new PrintStream(new FileOutputStream(logfilePath), true /* Flush on println*/);

        // Stays false until activate has bound both sockets; threads can wait on this Server for
        // the change.
        isActivated=false;
        // Started before anything is logged: with no reader, a second writeLine would wait forever
        // for the first line to be printed. Started last, so a failed construction leaves no thread
        // that keeps the process alive.
        outputReaderThread.start();
    }

    /**
     * Initializes the server from the configuration file.
     */
    void initIniFile() {
        // Defaults are written only for missing keys; values already in the file are kept.
        Map<String, String> defValues=new HashMap<String, String>();
        defValues.put("Port", "4445");
        defValues.put("MaxConnections", "3");
        defValues.put("ClusterMode", Boolean.toString(false));

        ConfigurationFile configurationFile=new ConfigurationFile(iniPath);
        Iterator<Map.Entry<String, String>> it = defValues.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String value=configurationFile.readValue(entry.getKey());
            if(value==null) {
                configurationFile.writeValue(entry.getKey(), entry.getValue());
            }
        }
        // ClusterMode is always reset to false, so clusterMode read in activate is always false.
        configurationFile.writeValue("ClusterMode", Boolean.toString(false));
    }

    /**
     * Activates the server.
     */
    public void activate() throws IOException, ProtocolException {
        clientThreadList=new ArrayList<ClientThread>();
        ConfigurationFile confFile=new ConfigurationFile(iniPath);
        confFile.writeValue("ClusterMode", "false");
        // A port passed to the constructor wins over the configuration file. A non-numeric Port or
        // MaxConnections throws NumberFormatException.
        if(port==0) {
            // Server port
            port=Integer.parseInt(confFile.readValue("Port"));
        }
        // Max. connections
        maxConnections=Integer.parseInt(confFile.readValue("MaxConnections"));
        // Cluster mode
        clusterMode=Boolean.parseBoolean(confFile.readValue("ClusterMode"));

        try {

            System.out.println("Try to activate the Server with Address " + InetAddress.getLocalHost() + " and port " + port);
            System.out.println("Remember, the Exception-Server-Port is: " + (port + 1));

            //Opens the server sockets
            InetAddress localAddress = InetAddress.getLocalHost();
            // Bound only to the local host address with a backlog of 1. Status messages use the
            // next port, e.g. 4445 and 4446.
            serverSocket = new ServerSocket(port, 1, localAddress);				//server socket waiting for connections
            exceptionServer = new ServerSocket(port+1, 1, localAddress);	//server socket waiting for a connection that will be used to
            //send exceptions and other status messages from the server to the client
        }
        catch(IOException e) {
            if(serverSocket!=null) {
                serverSocket.close();
            }
            writeExceptionLine("Unable to bind the server sockets to port '"+port+"' and '"+(port+1)+"'. " +
                    "Possibly a change of the port property in the '"+iniPath+"' file helps");
            throw e;
        }

        writeLine("Activated (Port=" + port + ")");
        // Wakes threads waiting on this Server for isActivated.
        synchronized(this) {
            isActivated=true;
            notifyAll();
        }

        // Does not return while the server accepts clients; the calling thread is used for the
        // accept loop.
        run();
    }

    /**
     * Cycle that accepts incoming connection.
     */
    void run() throws IOException, ProtocolException {
        while (true) {

            //wait for an incoming connection
            writeLine("Listening ...");
            Socket client, exceptionClient;
            try {
                // Connections are paired by arrival: the next connection on the status port is
                // matched with the next one on the main port.
                exceptionClient = exceptionServer.accept();
                client = serverSocket.accept();
            }
            catch(IOException e) {
                // Closing the sockets in deactivate makes accept throw, which ends the loop
                // without an error.
                return;
            }

            /* check UUID, to establish a Connection */
            SocketMessenger messenger=new SocketMessenger(client);
            // The first message must equal the fixed string below; otherwise both connections
            // are closed without a reply. A client that closes or sends no text is closed likewise.
            String uuid;
            try {
                uuid=messenger.receive();
            }
            catch(IOException | ProtocolException e) {
                client.close();
                exceptionClient.close();
                continue;
            }

            //Check UUID
            if (!uuid.equals("9EB36383-4CE6-4d71-BA2A-A13DB10ACC85")) {
                client.close();
                exceptionClient.close();
            } else {
                //If the current connections exceeds the maximum then refuse to new connection
                cleanClientThreadList();
                ClientThread clientThread;
                // The lock spans the size check and the add, so the count cannot change in
                // between.
                synchronized (clientThreadList) {
                    if(clientThreadList.size()>=maxConnections) {
                        writeLine("Refused a client. Maximal connections exceeded");
                        messenger.send("ConnectionRefused");
                        client.close();
                        exceptionClient.close();
                        continue;
                    }

                    // Std. connection accepted
                    messenger.send("ConnectionAccepted");

                    //Create a new client thread for the connected client
                    clientThread = new ClientThread(client, exceptionClient, messenger, this);
                    clientThreadList.add(clientThread);
                }
                // Read outside the lock; only used for the log line.
                writeLine("Connections: "+clientThreadList.size());
                //Start the client thread
                clientThread.start();

            }
        }
    }

    /**
     * Deactivates the server.
     */
    public void deactivate() throws IOException {
        //close the server sockets
        serverSocket.close();
        exceptionServer.close();
        isActivated = false;

        // Terminates the output-reader thread
        outputReaderThread.finish();
    }

    /**
     * Shutdown-Hook to shut down the server when the JVM terminates.
     */
    private class ShutdownHook extends Thread {
        Server remoteServer;
        public ShutdownHook(Server server) {
            remoteServer=server;
        }
        public void run() {
            out.print("Shutting down RemoteSystem server ...");
            try {
                remoteServer.deactivate();
            }
            catch(Exception e) {
                err.println(e.getLocalizedMessage());
            }
            out.println(" done");
        }
    }

    /**
     * Writes a timestamp followed by the object's string representation to the output and to the log file.
     * @param object: the object to write
     */
    void writeLine(Object object) {
        GregorianCalendar c=new GregorianCalendar();
        // Short date and medium time in the default locale, followed by ": " and the text.
        String s=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(c.getTime())+": "+object;

        // Writes to the output and to the log file
        outputReaderThread.writeLine(s);
        // The log file is written directly; the console line goes through the reader thread.
        logFileWriter.println(s);
    }

    /**
     * Writes a timestamp followed by the object's string representation to the error output and to the log file.
     * @param object: the object to write
     */
    void writeErrorLine(Object object) {
        GregorianCalendar c=new GregorianCalendar();
        String s=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(c.getTime())+": "+object;

        // Writes to the error output and to the log file
        outputReaderThread.writeErrorLine(s);
        logFileWriter.println(s);
    }

    /**
     * Writes a timestamp followed by the string to the output and to the log file.
     * @param string: the string to write
     */
    void writeExceptionLine(String string) {
        writeExceptionLine(string, null);
    }

    /**
     * Writes a timestamp followed by the exception string representation
     * and stack trace to the output and to the log file.
     * @param exception: the exception to write
     */
    void writeExceptionLine(Exception exception) {
        writeExceptionLine("", exception);
    }

    /**
     * Writes a timestamp followed by the object's string representation as well as the exception string representation
     * and stack trace to the output and to the log file.
     * @param object: the other object to write
     * @param exception: the exception to write
     */
    void writeExceptionLine(Object object, Exception exception) {
        StringBuilder builder=new StringBuilder();
        // Stack frames are joined with "\n", with no trailing newline.
        for(int i=0;exception!=null && i<exception.getStackTrace().length;i++) {
            builder.append(exception.getStackTrace()[i].toString());
            if(i<exception.getStackTrace().length-1) {
                builder.append("\n");
            }
        }

        try {
            // object must not be null. E.g. ("Bind failed", e) yields "Bind failed\n", then
            // e.toString(), "\n", then the frames.
            String s=object.toString();
            if(s.length()!=0) {
                s+="\n";
            }
            if(exception!=null) {
                s+=exception.toString()+"\n";
            }
            s+=builder;

            // Exception text goes to the normal output, not to the error output.
            writeLine(s);
        }
        catch(Exception e) {
            // Exception during exception printing
            e.printStackTrace();
        }
    }

    /**
     * Remove from the ClientThreadList Threads that are not alive.
     */
    void cleanClientThreadList() {
        synchronized (clientThreadList) {
            // After a removal j is decremented, so the element that moved into slot j is checked
            // too.
            for(int j=0;j<clientThreadList.size();j++) {
                ClientThread clientThread=clientThreadList.get(j);
                if(!clientThread.isAlive()) {
                    clientThreadList.remove(j);
                    j--;
                }
            }
        }
    }

    /**
     * Usage: java server.Server [serverport] [modeldir] \nArguments:\nserverport: port to listen\nmodeldir:path of the TimeNET models
     */
    public static void main(String[] args) {
        try {
            String syntax = "Usage: java server.Server <server port> <Model path> \n"
                    + "Arguments:\n"
                    + "server port: port to listen\n"
                    + "Model path:  path of the TimeNET models";

            // Exactly two arguments are required: port and model path.
            if(args.length!=2) {
                throw new Exception("Missing arguments\n"+syntax);
            }
            File modeldir = new File(args[1]);
            if(!modeldir.exists()) {
                throw new Exception("'"+modeldir+"' does not exist.\n"+syntax);
            }
            modeldir=modeldir.getCanonicalFile();

            // A non-numeric port throws NumberFormatException, which is printed below. Port 0
            // defers to the configuration file.
            Server server=new Server(Integer.parseInt(args[0]), modeldir, System.out, System.err);
            try {
                server.activate();
            }
            finally {
                // Without a running activate nothing else ends the output-reader thread, which
                // would keep the process alive after a failed start.
                server.outputReaderThread.finish();
            }

        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
}
