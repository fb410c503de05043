package org.zhyz;

import android.content.Intent;

import com.dorriza.modules.EventModule;
import com.dorriza.modules.FileModule;
import com.dorriza.modules.IMModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import imserver.MessageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its users do: Robolectric is the phone, this class the host and the JS side, and
 * the message server's replacement stands in for the real one. Left out of the test run; the README
 * says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        JsSide.startApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        JsSide js = new JsSide();
        System.out.println("JS modules: " + js.modules.keySet());

        WritableMap hello = Arguments.createMap();
        hello.putString("text", "hello from JS");
        ((EventModule) js.module("Event")).sendEvent("greeting", hello);
        System.out.println("Event.sendEvent -> JS got greeting " + js.next("greeting"));

        JsSide.Call exists = new JsSide.Call();
        ((FileModule) js.module("File")).isExist("/nothing.txt", exists);
        System.out.println("File.isExist(/nothing.txt) -> " + exists.get());

        MessageServer server = new MessageServer(0);
        server.addUser(5, "alice", "secret", "Alice");
        IMModule im = js.module("IMService");
        JsSide.Call connect = new JsSide.Call();
        im.connect("127.0.0.1", server.getPort(), connect);
        System.out.println("IMService.connect -> " + connect.get());
        JsSide.Call login = new JsSide.Call();
        im.login("alice", "secret", true, login);
        System.out.println("IMService.login(alice) -> " + login.get());
        System.out.println("JS got IM_MESSAGE_RECEIVED " + js.next("IM_MESSAGE_RECEIVED"));
        im.logout();
        server.close();
    }
}
