import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/**
 * The other user in a job test: a second client of the stand-in server that frames and sends
 * the same lines the app sends (type byte, int length, fields joined by \u0001).
 */
public class Peer {
    public static final String SEP = "\u0001";
    public String id, mobile, name;
    final Socket socket;
    final DataOutputStream out;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** every text line received, in order */
    public final List<String> seen = new ArrayList<>();

    public Peer(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    int type = in.read();
                    if (type < 0) return;
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    if (type == 1) lines.add(new String(b, "UTF-8"));
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        send("alpha");
    }

    public synchronized void send(String... fields) throws Exception {
        byte[] b = String.join(SEP, fields).getBytes("UTF-8");
        out.writeByte(1);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    /** Waits up to 5 s for the next line with this tag (skipping others); returns its fields. */
    public String[] expect(String tag) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            String l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (l == null) throw new AssertionError("peer " + name + " got no " + tag + "; saw " + seen);
            seen.add(l);
            String[] f = l.split(SEP, -1);
            if (f[0].equals(tag)) return f;
        }
    }

    /** The code in the last SMS the stand-in server sent to this number. */
    public static String smsCode(String mobile) {
        String code = null;
        synchronized (StubServer.smsOutbox) {
            for (String sms : StubServer.smsOutbox) {
                if (sms.startsWith("SMS to +" + mobile + ": code ")) code = sms.substring(sms.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** A new member signed up and logged in over the wire, as the app's registration does. */
    public static Peer register(int port, String country, String typed, String first, String pin) throws Exception {
        Peer p = new Peer(port);
        p.send("RFV", "mobileNumber", country + "\u0002" + typed);
        p.expect("RFV");
        p.send("RUCR", "0", typed);
        p.mobile = p.expect("RUCR")[1];
        p.send("RCS", country, p.mobile);
        Emu.waitFor("the SMS code", 5000, () -> smsCode(p.mobile) != null);
        p.send("RFV", "registrationCode", country + "\u0002" + p.mobile + "\u0002" + smsCode(p.mobile));
        p.expect("RFV");
        p.send("RUS", p.mobile, "MicroEmulator", "v1.0.0", first, "Smith", pin, "Female");
        p.expect("RUS");
        p.send("UA", p.mobile, pin, "en", "0");
        String[] ua = p.expect("UA");
        p.id = ua[1];
        p.name = ua[3];
        return p;
    }

    /** Friends over the wire: this member asks, other accepts (FAI both ways). */
    public void befriend(Peer other) throws Exception {
        send("FAI", "0", other.id);
        other.expect("UFR");
        other.send("FAI", "0", id);
        expect("FAC");
    }

    public void close() throws Exception {
        socket.close();
    }
}
