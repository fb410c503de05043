/*
 * Turns server pushes into notifications and polls for system messages while logged in, using the
 * shared IMManager. On each start it registers itself as a listener, unless another IMService is
 * already registered, and triggers auto login when enabled. onReceived notifies for chat messages
 * (command 4) outside the open conversation and for XML system messages (command 9). A successful
 * onLogin schedules reqNewSysMsg on a Timer, and onLogout or onError cancels that task.
 */
package com.dorriza.beacon;

import android.app.IntentService;
import android.content.Intent;

import com.dorriza.beacon.data.Account;
import com.dorriza.beacon.data.Command;
import com.dorriza.common.NotificationUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Although an IntentService stops after onHandleIntent returns, the manager keeps this object as a
 * listener, so callbacks keep arriving afterwards.
 */
public class IMService extends IntentService implements IMManager.MessageListener {
    private IMManager mIMManager;

    /**
     * Parses CREATE_TIME in system messages and formats the current time for the poll request's
     * sign, both in the form "yyyy-MM-dd HH:mm:ss".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TimerTask mTimerTask;

    public IMService() {
        super("IMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registers with the shared manager, then logs in with the saved account when auto login is on.
        // Only the first IMService to start listens, so that a message notifies once and one poll runs;
        // a later one stops its timer.
        mIMManager = IMManager.getInstance(getApplicationContext());
        // The scan looks for any IMService, not just this one, because each start may run on a new
        // service object.
        boolean listening = false;
        for (IMManager.MessageListener listener : mIMManager.getMessageListeners()) {
            // The or-assignment keeps the flag true once any listener matched.
            listening |= listener instanceof IMService;
        }
        if (!listening) {
            mIMManager.addMessageListener(this);
        } else if (!mIMManager.getMessageListeners().contains(this)) {
            timer.cancel();
        }
        // This runs on every start, even while logged in; login() then logs out first and
        // reconnects.
        if (mIMManager.isEnableAutoLogin()) {
            mIMManager.autoLogin();
        }
    }

    @Override
    public void onReceived(Object object) {
        Map<String,Object> msg = (Map<String,Object>) object;
        int command = Integer.parseInt(msg.get("command").toString());
        // Other commands, such as the login reply 8 and the user list 3, are handled by the
        // manager and ignored here.
        switch (command) {
            case 4:
                // Skip notifications for the conversation currently open
                if (mIMManager.getCurrentXshyId() == null
                        || !mIMManager.getCurrentXshyId().equals(msg.get("xshyID"))) {
                    handleTalkMsg(msg);
                }
                break;
            case 9:
                handleSysMsg(msg);
                break;
        }
    }

    public void handleTalkMsg(Map<String, Object> msg) {
        String data = (String) msg.get("msgContent");
        if (data == null || data.length() == 0) {
            return;
        }
        String content = NotificationUtils.extractMessage(data);
        // Without a name from the user list the id itself is shown, e.g. userID 42 and text "hi"
        // give title "42" and ticker "42:hi".
        long senderId = Long.parseLong(msg.get("userID").toString());
        // destID is parsed only as a check: a missing or non-numeric value throws here and no
        // notification is posted.
        Long.parseLong(msg.get("destID").toString());
        // The cast keeps the low 32 bits of msgID, so 4294967297 becomes notification id 1.
        int id = (int) Long.parseLong(msg.get("msgID").toString());
        String senderName = mIMManager.getIdNameMap().get(senderId);
        if (senderName == null) {
            senderName = senderId + "";
        }
        String title = senderName;

        String tick = senderName + ":" + content;

        NotificationUtils.sendNotification(getApplication(), id, title, content, tick, null, null);
    }

    /**
     * Only malformed XML and a bad CREATE_TIME are caught and logged; a missing ID, TITLE or
     * CONTENT element or a non-numeric TYPE throws out of this method.
     */
    public void handleSysMsg(Map<String, Object> msg) {
        try {
            SAXReader reader = new SAXReader();
            // Never resolve external entities from the received XML
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = reader.read(new StringReader(msg.get("msgContent").toString()));
            Element root = document.getRootElement();
            long id = Long.parseLong(root.element("ID").getTextTrim());
            String title = root.element("TITLE").getTextTrim();
            String content = root.element("CONTENT").getTextTrim();
            // TYPE is parsed only to check it is numeric; its value is not used.
            Integer.parseInt(root.elementText("TYPE"));
            String createTime = root.elementText("CREATE_TIME");
            Date date = simpleDateFormat.parse(createTime);
            // A title "A" and content "B" give the ticker "新消息:A--B".
            String tick = "新消息:" + title + "--" + content;
            NotificationUtils.sendNotification(getApplication(),(int) id, title, content, tick,
                    date, null);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread; when no session exists sendMessage drops the request.
     */
    public void reqNewSysMsg() {
        Command command = new Command();
        command.setCommand(9);
        // The account is reloaded from storage, so its yhid is the one the manager saved after the
        // last successful login reply.
        Account account = Account.loadFromLocal(this);
        command.setMsgContent(account.getYhid() + "");
        String dataString = simpleDateFormat.format(new Date());
        command.setSign(account.getYhm() + dataString);
        mIMManager.sendMessage(command.getMap());
    }


    @Override
    public void onSent(Object object) {

    }

    /**
     * Any connection error stops polling; it starts again only on the next successful login.
     */
    @Override
    public void onError(Throwable throwable) {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
    /**
     * One Timer per service object; its single thread runs every scheduled reqNewSysMsg.
     */
    Timer timer = new Timer();
    @Override
    public void onLogin(boolean success, long yhid) {
        // The poll of an earlier login stops, and a new one starts only when this login succeeded.
        onLogout();
        if (!success) {
            return;
        }
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                reqNewSysMsg();
            }
        };
        // The first request goes out after 2000 ms, then one every 40000 ms, each delay counted
        // from the previous run's start.
        timer.schedule(mTimerTask,2000,1000 * 40);
    }

    @Override
    public void onLogout() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
}
