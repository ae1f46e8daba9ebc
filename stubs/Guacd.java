/*
 * Stand-in for guacd, the Guacamole proxy daemon, on 127.0.0.1. It speaks the Guacamole
 * protocol's handshake (select, args, size, audio, video, image, connect, ready) with
 * guacamole-common's reader and writer, prints the connect values by name, and then only waits
 * for the client to go: it speaks no RDP to any VM.
 */
package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.io.GuacamoleReader;
import org.apache.guacamole.io.GuacamoleWriter;
import org.apache.guacamole.io.ReaderGuacamoleReader;
import org.apache.guacamole.io.WriterGuacamoleWriter;
import org.apache.guacamole.protocol.GuacamoleInstruction;

public class Guacd {

    /** The parameters that the extension sets, asked for in this order. */
    static final String[] ARGS = { "hostname", "port", "domain", "username", "password", "security",
            "ignore-cert", "server-layout", "console", "console-audio", "preconnection-blob" };

    /** The values of each connect, by name, in the order received. */
    public final BlockingQueue<Map<String, String>> connects = new LinkedBlockingQueue<>();
    private final ServerSocket server;

    public Guacd(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) { }
            }
        });
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private static GuacamoleInstruction expect(GuacamoleReader reader, String opcode) throws GuacamoleException {
        GuacamoleInstruction instruction = reader.readInstruction();
        if (instruction == null || !instruction.getOpcode().equals(opcode))
            throw new GuacamoleServerException("expected " + opcode + ", got " + instruction);
        return instruction;
    }

    private void serve(Socket socket) {
        String id = "$" + UUID.randomUUID();
        try (Socket s = socket) {
            GuacamoleReader reader = new ReaderGuacamoleReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            GuacamoleWriter writer = new WriterGuacamoleWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            // The protocol named by select is only printed, never checked, whereas guacd ends the
            // connection when it has no client plugin for that protocol.
            System.out.println("Guacd: select " + expect(reader, "select").getArgs());
            // Sends this fixed list of names for any protocol, whereas guacd answers with the
            // parameter names of the selected protocol's plugin.
            writer.writeInstruction(new GuacamoleInstruction("args", ARGS));
            for (String opcode : new String[] { "size", "audio", "video", "image" })
                expect(reader, opcode);
            List<String> values = expect(reader, "connect").getArgs();
            Map<String, String> connect = new LinkedHashMap<>();
            for (int i = 0; i < ARGS.length && i < values.size(); i++)
                connect.put(ARGS[i], values.get(i));
            System.out.println("Guacd: connect " + id + " " + connect);
            connects.add(connect);
            writer.writeInstruction(new GuacamoleInstruction("ready", id));
            writer.writeInstruction(new GuacamoleInstruction("sync", Long.toString(System.currentTimeMillis())));
            while (reader.readInstruction() != null) { }
            System.out.println("Guacd: " + id + " disconnected");
        } catch (GuacamoleException | IOException e) {
            System.out.println("Guacd: " + id + " closed: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws IOException {
        new Guacd(Integer.parseInt(args[0]));
        System.out.println("Guacd: listening on 127.0.0.1:" + args[0]);
    }
}
