/*
 * Wraps one socket's streams in buffered data streams and frames two kinds of message on them:
 * texts and length-prefixed files. Nothing on the wire says which kind comes next, so both sides
 * must call matching methods in the same order: a receiveFile must meet a sendFile, and a receive
 * must meet a send. An early end of stream becomes a ProtocolException, while other I/O failures
 * pass through as IOException.
 */
package communication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends and receives texts and files over a socket.
 * A text travels as DataOutputStream.writeUTF writes it; a file travels as its
 * length (writeLong) followed by exactly that many bytes.
 */
public class SocketMessenger {
    DataInputStream in;			//reads from the socket
    DataOutputStream out;		//writes to the socket

    /**
     * Creates the messenger on the streams of the socket.
     * @param socket: the connected socket
     */
    public SocketMessenger(Socket socket) throws IOException {
        in=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Sends a text.
     * @param text: the text to send
     */
    public void send(String text) throws IOException {
        out.writeUTF(text);
        // The stream is buffered, so without the flush the text could stay in the buffer while the
        // peer blocks waiting for it.
        out.flush();
    }

    /**
     * Receives a text.
     * @return the text
     * @throws ProtocolException when the connection ends before a whole text has arrived
     */
    public String receive() throws IOException, ProtocolException {
        try {
            return in.readUTF();
        }
        catch(EOFException e) {
            throw new ProtocolException("Connection closed while receiving a text");
        }
    }

    /**
     * Sends a file: its length, then its bytes.
     * @param file: the file to send
     */
    public void sendFile(File file) throws IOException {
        FileInputStream fis=new FileInputStream(file);
        try {
            // The length is taken before the copy starts, and the receiver reads exactly this many
            // bytes, so the file must not change size while it is being sent.
            out.writeLong(file.length());
            byte[] buf=new byte[1024];
            int count;
            while((count=fis.read(buf, 0, buf.length))!=-1) {
                out.write(buf, 0, count);
            }
            out.flush();
        }
        finally {
            fis.close();
        }
    }

    /**
     * Receives a file that was sent with sendFile and writes it to the given file.
     * @param file: the file to write
     * @throws ProtocolException when the connection ends before the whole file has arrived
     */
    public void receiveFile(File file) throws IOException, ProtocolException {
        long toRead;
        try {
            toRead=in.readLong();
        }
        catch(EOFException e) {
            throw new ProtocolException("Connection closed while receiving a file length");
        }
        FileOutputStream fos=new FileOutputStream(file);
        try {
            byte[] buf=new byte[1024];
            // A length of zero or less reads nothing and leaves an empty file.
            while(toRead>0) {
                // Asking for at most the remaining count keeps the loop from consuming bytes of
                // the next message; for example, 2500 bytes arrive as 1024, 1024 and 452, or in
                // smaller pieces. The cast is safe because the minimum never exceeds 1024.
                int count=in.read(buf, 0, (int)Math.min(buf.length, toRead));
                if(count==-1) {
                    throw new ProtocolException("Connection closed while receiving a file");
                }
                fos.write(buf, 0, count);
                toRead-=count;
            }
        }
        finally {
            fos.close();
        }
    }
}
