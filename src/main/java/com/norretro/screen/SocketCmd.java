/*
 * Keeps one TCP connection to a server on port 60002 and writes JSON command strings to it.
 * setServerIp stores the address. On a new thread it then replaces any old socket with one
 * connected under a one-second timeout, reports the result to the listener and sends a clienttype
 * handshake naming the device as android. sendCmd later writes each string on its own thread over
 * that socket, reconnecting first when the socket is missing or closed.
 */
package com.norretro.screen;

import com.norretro.skylabpro.ALog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向服务端发送信息模块
 */
public class SocketCmd {

    /**
     * Socket, stream and server address are shared across the connect and send threads; only the
     * send threads synchronize, with each other.
     */
    private Socket cmdSocket;
    private OutputStream cmdStream;
    private PrintWriter cmdWrite;
    /**
     * Fixed port used by both the initial connect and the reconnects in sendCmd.
     */
    private int cmdPort = 60002;
    private String serverIp;
    static class SocketCmdHolder {
        private static SocketCmd socketCmd = new SocketCmd();
    }

    public static SocketCmd getInstance(){
        return SocketCmdHolder.socketCmd;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp, SocketStatusInterface listener) {
        // Null or empty addresses are ignored, leaving the previous server and socket as they
        // were.
        if(serverIp == null || "".equals(serverIp))
            return;
        this.serverIp = serverIp;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(cmdSocket != null){
                        cmdSocket.close();
                    }
                    ALog.i( "socket connect ip="+serverIp);

                    cmdSocket = new Socket();
                    InetSocketAddress socketAddress = new InetSocketAddress(serverIp,cmdPort);
                    // connect throws on refusal or after the 1000 ms timeout, so failures reach
                    // the IOException branch, which also calls onConnectStatus(false).
                    cmdSocket.connect(socketAddress,1000);
                    if(cmdSocket == null || !cmdSocket.isConnected()) {
                        ALog.i("socket connect failure");
                        if (listener != null) {
                            listener.onConnectStatus(false);
                        }
                    }else {
                        // The listener is called on this worker thread, not on the thread that
                        // called setServerIp.
                        if (listener != null) {
                            listener.onConnectStatus(true);
                        }
                        cmdStream = cmdSocket.getOutputStream();

                        JSONObject sendObject = new JSONObject();
                        sendObject.put("id", "clienttype");
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("deviceType", "android");
                        sendObject.put("data", dataObject);
                        // The handshake is written as raw bytes in the platform default charset,
                        // with no terminator, before any command.
                        cmdStream.write(sendObject.toString().getBytes());
                        cmdStream.flush();
                    }
                } catch (IOException e) {
                    ALog.i("socket connect failure");
                    if (listener != null) {
                        listener.onConnectStatus(false);
                    }
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each command is written on its own thread, so the order in which two quick commands reach
     * the server is not guaranteed; one is written at a time.
     */
    public void sendCmd(String scmd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SocketCmd.this) {
                    try {
                        // Reconnects to the stored serverIp with no timeout. A socket that exists
                        // but never connected is neither closed nor shut down, so it skips this
                        // branch; getOutputStream then throws, and the catch below closes it so
                        // the next call reconnects.
                        if(cmdSocket == null || cmdSocket.isOutputShutdown() || cmdSocket.isClosed()){
                            cmdSocket = new Socket(serverIp, cmdPort);
                            cmdStream = cmdSocket.getOutputStream();
                        }
                        if(cmdStream == null){
                            cmdStream = cmdSocket.getOutputStream();
                        }
                        // The string is written as-is; no newline or length prefix is added
                        // between commands.
                        cmdStream.write(scmd.getBytes());
                        cmdStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write leaves the socket dead; closing it makes the next command
                        // reconnect.
                        try {
                            if (cmdSocket != null) {
                                cmdSocket.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}
