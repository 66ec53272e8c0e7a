/*
 * Runs Server.activate on a background thread, waits until the server reports itself activated,
 * and hands out clients that each have a status socket on port+1 and a main socket on port. Each
 * client sends its UUID at once, and the server's reply is left for the test to read. stop closes
 * every client, which ends each ClientThread through end of stream, joins those threads and then
 * deactivates the server.
 */
package server;

import communication.SocketMessenger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A Server activated on its own thread, and the clients that a test connects to it.
 */
class TestServer {
    /**
     * The handshake UUID that the server accepts; other texts make it close the connection.
     */
    static final String UUID="9EB36383-4CE6-4d71-BA2A-A13DB10ACC85";
    Server server;
    List<Client> clients=new ArrayList<Client>();

    /**
     * A client's status connection and main connection.
     */
    class Client {
        /**
         * Field initializers run in declaration order, so the status socket is connected before
         * the main one.
         */
        Socket status=new Socket(InetAddress.getLocalHost(), server.port+1);
        Socket main=new Socket(InetAddress.getLocalHost(), server.port);
        SocketMessenger statusMessenger=new SocketMessenger(status);
        SocketMessenger messenger=new SocketMessenger(main);

        Client() throws IOException {
        }

        void close() throws IOException {
            main.close();
            status.close();
        }
    }

    /**
     * Finds a free port of the local host whose next port is free too.
     */
    static int freePorts() throws IOException {
        while(true) {
            // Port 0 lets the system pick a free port, and the loop retries until the port after
            // it can also be bound.
            ServerSocket socket=new ServerSocket(0, 1, InetAddress.getLocalHost());
            int port=socket.getLocalPort();
            socket.close();
            try {
                new ServerSocket(port+1, 1, InetAddress.getLocalHost()).close();
                return port;
            }
            catch(IOException e) {
                // the next port is taken: try another
            }
        }
    }

    /**
     * Creates the server, activates it on its own thread and waits until it is activated.
     */
    TestServer(File modelDirectory, int port) throws Exception {
        server=new Server(port, modelDirectory, System.out, System.err);
        new Thread() {
            public void run() {
                try {
                    server.activate();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        synchronized(server) {
            // The loop rechecks the flag after every wake-up, so only an activated server ends the
            // wait.
            while(!server.isActivated) {
                server.wait();
            }
        }
    }

    /**
     * Connects a client and sends the UUID on its main connection.
     */
    Client connect(String uuid) throws IOException {
        Client client=new Client();
        clients.add(client);
        client.messenger.send(uuid);
        return client;
    }

    /**
     * Closes the clients, waits until their threads have ended and deactivates the server.
     */
    void stop() throws Exception {
        for(Client client : clients) {
            client.close();
        }
        for(ClientThread clientThread : server.clientThreadList) {
            clientThread.join();
        }
        server.deactivate();
    }
}
