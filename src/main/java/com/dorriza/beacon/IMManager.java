/*
 * Keeps one UDP client connection to a chat server through Apache MINA and passes its events to
 * registered listeners. login() builds a fresh NioDatagramConnector aimed at the host and port
 * kept in the "userInfo" preferences, and operationComplete sends the login command once the
 * connect future finishes. Each decoded message goes to every listener first; then a command 8
 * reply sets the login flag and stores the returned user id, and a command 3 reply refills the
 * id-to-name map from JSON. logout, onUnconnect and reset clear the session, connector and login
 * flag, so sendMessage writes nothing until the next successful connect.
 */
package com.dorriza.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorriza.beacon.data.Account;
import com.dorriza.beacon.data.Command;
import com.dorriza.beacon.filter.json.CodeFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the MINA handler for session events and as the listener on the connect future, so
 * one object sees the whole connection from connect to close.
 */
public class IMManager implements IoHandler, IoFutureListener<IoFuture> {
    /**
     * Created lazily by getInstance; being public, the field can also be read or replaced
     * directly.
     */
    public static IMManager instance = null;
    private static final String TAG = "Message Service";
    /**
     * Filled only by handleGetUserList from command 3 replies, keyed by ryid with the nc value;
     * getIdNameMap hands out this same map.
     */
    private Map<Long,String> mIdNameMap = new HashMap<>();
    private Account mAccount;
    private boolean mIsConnecting;
    /**
     * A copy-on-write list lets the event loops below run while listeners are added or removed,
     * since each loop walks a snapshot.
     */
    private List<MessageListener> messageListeners;
    private Context mContext;
    /**
     * Null whenever no connect has succeeded since the last reset, logout or failed login;
     * sendMessage drops writes while it is null.
     */
    private IoSession mIoSession;
    private NioDatagramConnector mConnector;
    private boolean mIsLogin;
    /**
     * Set by enterXshy and cleared by leaveXshy; IMService compares it with a message's xshyID to
     * decide whether to notify.
     */
    private String mCurrentXshyId;
    /**
     * -1 here and a null mHost mark an unset server, in which case login() connects nothing.
     */
    private int mPort;
    private String mHost;

    /**
     * Only the first call's context is kept; later calls get the same object whatever context they
     * pass.
     */
    public static IMManager getInstance(Context context) {
        if (instance == null) {
            synchronized (IMManager.class) {
                if (instance == null) {
                    instance = new IMManager(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void sessionCreated(IoSession ioSession) throws Exception {
        Log.d(TAG, "sessionCreated: ");
    }

    @Override
    public void sessionOpened(IoSession ioSession) throws Exception {
        Log.d(TAG, "sessionOpened: ");

    }

    @Override
    public void sessionClosed(IoSession ioSession) throws Exception {
        Log.d(TAG, "sessionClosed: ");

    }

    @Override
    public void sessionIdle(IoSession ioSession, IdleStatus idleStatus) throws Exception {
        Log.d(TAG, "sessionIdle: ");
        System.out.println("on idle");
    }

    @Override
    public void exceptionCaught(IoSession ioSession, Throwable throwable) throws Exception {
        Log.e(TAG, "exceptionCaught: ",throwable );

        // IMService reacts to this by cancelling its poll task.
        for (MessageListener messageListener : messageListeners) {
            messageListener.onError(throwable);
        }
    }

    @Override
    public void messageReceived(IoSession ioSession, Object message) throws Exception {
        Log.d(TAG, "messageReceived: ");

        // The codec filter ahead of this handler must decode each datagram into a map, or this
        // cast fails.
        Map<String, Object> msg = (Map<String, Object>) message;
        // Listeners see every message, including the login reply, before the login state below is
        // updated, so isLogin() during onReceived still reports the earlier state.
        for (MessageListener messageListener : messageListeners) {
            messageListener.onReceived(message);
        }

        int command = Integer.parseInt(msg.get("command").toString());
        if (command == 8) {
            String userId = msg.get("userID").toString();
            // A userID made only of digits, such as "1024", counts as success and becomes the
            // yhid; anything else, including an empty string or "-1", is a failed login.
            if (userId.matches("^[0-9]+$")) {
                mIsLogin = true;
                mAccount.setYhid(Long.parseLong(userId));
                // Saving matters because IMService.reqNewSysMsg reloads the account from local
                // storage to get this id.
                mAccount.save();

                for (MessageListener messageListener : messageListeners) {
                    messageListener.onLogin(true,mAccount.getYhid());
                }
            } else {
                mIsLogin = false;
                // Dropping the session stops sendMessage from writing; the connector stays until
                // the next login() resets it.
                mIoSession = null;
                for (MessageListener listener : messageListeners) {
                    listener.onLogin(false, -1);
                }
            }
        }
        if (command == 3) {
            handleGetUserList(msg);
        }

    }

    @Override
    public void messageSent(IoSession ioSession, Object message) throws Exception {
        Log.d(TAG, "messageSent: ");
        for (MessageListener messageListener : messageListeners) {
            messageListener.onSent(message);
        }
    }

    @Override
    public void inputClosed(IoSession ioSession) throws Exception {
        Log.d(TAG, "inputClosed: ");

    }

    // notice: not a global reset;just reset for the next connect
    public synchronized void reset() {
        // Each step checks before acting and then nulls the field, so calling reset twice, or
        // before any connect, does nothing extra.
        mIsLogin = false;
        if (mIoSession != null) {
            if (mIoSession.isConnected()) {
                mIoSession.closeNow();
            }

            mIoSession = null;
        }
        if (mConnector != null) {
            if (!mConnector.isDisposed()) {
                mConnector.dispose();
            }
            mConnector = null;
        }
    }

    /**
     * Called when the connect future completes. It sends command 8 with the user name and the
     * stored encrypted password. The sign is the user name followed by the current epoch millis.
     * When the connect failed or timed out, listeners get a failed login instead.
     */
    @Override
    public void operationComplete(IoFuture ioFuture) {
        // The cast holds because the only future this object listens on is the ConnectFuture made
        // in login().
        if (!((ConnectFuture) ioFuture).isConnected()) {
            for (MessageListener messageListener : messageListeners) {
                messageListener.onLogin(false, -1);
            }
            return;
        }
        // The session is stored only once the connect succeeded, so sendMessage before this point
        // writes nothing.
        mIoSession = ioFuture.getSession();
        Command command = new Command();
        command.setCommand(8);
        command.setUserName(mAccount.getYhm());
        command.setMsgContent(mAccount.getMm());
        command.setSign(mAccount.getYhm() + System.currentTimeMillis());
        ioFuture.getSession().write(command.getMap());
    }


    /**
     * Being public, this can build separate instances beside the shared one; each reads the
     * account and server address when built.
     */
    public IMManager(Context context) {
        this.mContext = context;
        mAccount = Account.loadFromLocal(mContext);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The defaults -1 and null are the unset markers that login() tests.
        mPort = sharedPreferences.getInt("port", -1);
        mHost = sharedPreferences.getString("host", null);
        messageListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Any active login is logged out first, and what an earlier attempt left is reset, so that two
     * connectors are not open at once. The result of the connect arrives in operationComplete.
     */
    public void login() {
        if (mIsLogin) {
            logout();
        }
        reset();
        // With no host or port stored nothing is connected and no listener receives any callback.
        if (mPort != -1 && mHost != null) {
            final ProtocolCodecFactory codecFactory = new CodeFactory();
            mConnector = new NioDatagramConnector();
            DefaultIoFilterChainBuilder chainBuilder = mConnector.getFilterChain();
            chainBuilder.addLast("codec", new ProtocolCodecFilter(codecFactory));
            // A connect that takes longer than 2000 ms completes the future unconnected, which
            // operationComplete reports as a failed login.
            mConnector.setConnectTimeoutMillis(2000);
            DatagramSessionConfig sessionConfig = mConnector.getSessionConfig();
            // Buffer sizes are in bytes and bound how large one datagram can be read or sent.
            sessionConfig.setReadBufferSize(8096);
            sessionConfig.setSendBufferSize(8086);
            // MINA idle times are in seconds, so sessionIdle fires after 1500 seconds with no
            // traffic either way; it only logs.
            sessionConfig.setBothIdleTime(1500);


            mConnector.setHandler(this);
            // connect returns at once; the handler was set just before so that the first session
            // events already reach this object.
            ConnectFuture connectFuture = mConnector.connect(new InetSocketAddress(mHost, mPort));
            // 自行实现连接成功后的处理过程
            connectFuture.addListener(this);
        }

    }

    public void login(String username, String password) {
        login(username,password,false);
    }

    public void login(String username, String password,boolean isAutoLogin) {
        // Only the encrypted form goes into the account, and autoLogin later resends that stored
        // value unchanged.
        String md5Password = Account.encrypt(password);
        mAccount.setYhm(username);
        mAccount.setMm(md5Password);
        // The flag lives on the in-memory account and reaches storage only when a successful login
        // reply calls save.
        mAccount.setEnableAutoLogin(isAutoLogin);
        login();
    }

    public boolean isEnableAutoLogin() {
        return mAccount.isEnableAutoLogin();
    }

    /**
     * Reuses the username and encrypted password already held in the account loaded at
     * construction.
     */
    public void autoLogin() {

        login();
    }

    /**
     * New values apply from the next login(); an open session keeps its address. They go to the
     * same "userInfo" keys the constructor reads, written asynchronously by apply.
     */
    public void setHostAndPort(String host, int port) {
        if (host == mHost && port == mPort) {
            return;
        }
        mHost = host;
        mPort = port;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("port",mPort);
        editor.putString("host", mHost);
        editor.apply();
    }

    /**
     * Returned by reference, so callers see each later clear and refill from command 3.
     */
    public Map<Long,String> getIdNameMap() {
        return mIdNameMap;
    }

    /**
     * The map should have the shape the codec encodes, as produced by Command.getMap.
     */
    public void sendMessage( Map<String, Object> message) {
        if (mIoSession != null) {
            mIoSession.write(message);
        }
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    public void logout() {
        Command command = new Command();
        command.setCommand(2);
        command.setMsgState(1);
        // Listeners are told of the logout even when no session exists and nothing was written.
        if (mIoSession != null) {
            mIoSession.write(command.getMap());
        }
        for (MessageListener messageListener : messageListeners) {
            messageListener.onLogout();
        }
        onUnconnect();
    }

    /**
     * Unlike reset, this does not close the session before dropping it; both leave isLogin false.
     */
    public void onUnconnect() {
        if (mConnector != null) {
            mConnector.dispose();
            mConnector = null;
        }
        mIoSession = null;
        mIsLogin = false;
    }

    /**
     * msgContent is a JSON array of objects, each with a "qzcy" array of members holding "ryid"
     * and "nc"; for example [{"qzcy":[{"ryid":7,"nc":"Ann"}]}] yields {7="Ann"}, and a ryid
     * repeated in a later entry overwrites the earlier name.
     */
    private void handleGetUserList(Map<String, Object> msg) {
        String msgContent = (String) msg.get("msgContent");
        // Clearing first drops users absent from the new list; on a JSONException the entries read
        // before the error stay and the rest are missing.
        mIdNameMap.clear();
        try {
            JSONArray jsonArray = new JSONArray(msgContent);
            for (int i = 0; i < jsonArray.length(); i ++) {
                JSONArray qzcy = jsonArray.getJSONObject(i).getJSONArray("qzcy");
                for (int j = 0; j < qzcy.length(); j++) {
                    JSONObject ry = qzcy.getJSONObject(j);
                    long id = ry.getLong("ryid");
                    String mc = ry.getString("nc");
                    mIdNameMap.put(id, mc);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public List<MessageListener> getMessageListeners() {
        return messageListeners;
    }

    /**
     * No duplicate check: a listener added twice receives each event twice.
     */
    public void addMessageListener(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    /**
     * Removes one occurrence and reports whether one was found.
     */
    public boolean removeMessageListener(MessageListener messageListener) {
        return messageListeners.remove(messageListener);
    }

    public void enterXshy(String id) {
        mCurrentXshyId = id;
    }

    /**
     * Clears the current id whatever id is passed.
     */
    public void leaveXshy(String id) {
        mCurrentXshyId = null;
    }

    public String getCurrentXshyId() {
        return mCurrentXshyId;
    }

    /**
     * Callbacks can arrive on MINA I/O threads rather than the main thread; onLogout runs on
     * whichever thread calls logout.
     */
    public interface MessageListener {
        void onReceived(Object message);

        void onSent(Object message);

        void onError(Throwable throwable);

        void onLogin(boolean success, long yhid);

        void onLogout();
    }
}
