// Stand-in for the IM message server, which can't be had: a small working replacement written from the
// client's code. It speaks the client's protocol (one JSON object in UTF-8 per UDP datagram) on a
// loopback port, with a codec of its own: 8 login, 2 logout, 3 user list, 4 chat, 9 system messages.
package imserver;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final DatagramSocket socket;
    /** id to {user name, password, nickname} */
    private final Map<Long, String[]> users = new HashMap<>();
    private final Map<Long, SocketAddress> online = new HashMap<>();
    /** id to its queued {title, content} */
    private final Map<Long, List<String[]>> systemMessages = new HashMap<>();
    /** Every message that came in, in order. */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private long nextId = 1;

    public MessageServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "message-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized void addUser(long id, String userName, String password, String nickname) {
        users.put(id, new String[]{userName, password, nickname});
    }

    public synchronized void queueSystemMessage(long userId, String title, String content) {
        if (!systemMessages.containsKey(userId)) {
            systemMessages.put(userId, new ArrayList<String[]>());
        }
        systemMessages.get(userId).add(new String[]{title, content});
    }

    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                JSONObject message = new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF8));
                received.add(message);
                handle(message, packet.getSocketAddress());
            } catch (IOException | JSONException e) {
                if (!socket.isClosed()) {
                    Log.e("MessageServer", "bad datagram", e);
                }
            }
        }
    }

    private synchronized void handle(JSONObject message, SocketAddress from) throws IOException, JSONException {
        switch (message.getInt("command")) {
            case 8:
                String userID = "refused";
                for (Map.Entry<Long, String[]> user : users.entrySet()) {
                    if (user.getValue()[0].equals(message.optString("userName"))
                            && md5Base64(user.getValue()[1]).equals(message.optString("msgContent"))) {
                        userID = user.getKey().toString();
                        online.put(user.getKey(), from);
                    }
                }
                send(from, new JSONObject().put("command", 8).put("userID", userID));
                break;
            case 2:
                online.values().remove(from);
                break;
            case 3:
                JSONArray members = new JSONArray();
                for (Map.Entry<Long, String[]> user : users.entrySet()) {
                    members.put(new JSONObject().put("ryid", user.getKey()).put("nc", user.getValue()[2]));
                }
                String groups = new JSONArray().put(new JSONObject().put("qzcy", members)).toString();
                send(from, new JSONObject().put("command", 3).put("msgContent", groups));
                break;
            case 4:
                for (Map.Entry<Long, SocketAddress> sender : online.entrySet()) {
                    if (sender.getValue().equals(from)) {
                        message.put("userID", sender.getKey()).put("msgID", nextId++);
                        SocketAddress dest = online.get(message.getLong("destID"));
                        if (dest != null) {
                            send(dest, message);
                        }
                        break;
                    }
                }
                break;
            case 9:
                List<String[]> queued = systemMessages.remove(message.getLong("msgContent"));
                for (String[] sysMsg : queued != null ? queued : new ArrayList<String[]>()) {
                    Element root = DocumentHelper.createDocument().addElement("SYS_MSG");
                    root.addElement("ID").addText(Long.toString(nextId++));
                    root.addElement("TITLE").addText(sysMsg[0]);
                    root.addElement("CONTENT").addText(sysMsg[1]);
                    root.addElement("CREATE_USER").addText("system");
                    root.addElement("TYPE").addText("1");
                    root.addElement("APP_SYSTEM").addText("IM");
                    root.addElement("CREATE_TIME").addText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    send(from, new JSONObject().put("command", 9).put("msgContent", root.asXML()));
                }
                break;
        }
    }

    private void send(SocketAddress to, JSONObject message) throws IOException {
        byte[] bytes = message.toString().getBytes(UTF8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private static String md5Base64(String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(password.getBytes(UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
