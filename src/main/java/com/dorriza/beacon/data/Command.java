package com.dorriza.beacon.data;

import java.util.HashMap;
import java.util.Map;

/**
 * One message to the server: what is set here is what getMap() holds, under the protocol's keys.
 */
public class Command {
    private Map<String, Object> map = new HashMap<>();

    public void setCommand(int command) {
        map.put("command", command);
    }

    public void setUserName(String userName) {
        map.put("userName", userName);
    }

    public void setMsgContent(String msgContent) {
        map.put("msgContent", msgContent);
    }

    public void setSign(String sign) {
        map.put("sign", sign);
    }

    public void setMsgState(int msgState) {
        map.put("msgState", msgState);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
