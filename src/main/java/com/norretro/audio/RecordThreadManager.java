/*
 * Records 16-bit mono microphone audio at 20000 Hz into the app's files directory as "wave" plus a
 * channel name plus ".wav", or plays such a file back, passing each frame to a RemoteListener. One
 * worker thread runs at a time, kept in recordThread, and startRecord and playRecord both call
 * stopRecord first. stopRecord and the workers share the instance monitor, so the recorder or
 * track is released only between reads and writes, and each worker ends when recordFlag is false
 * or recordThread no longer refers to it.
 */
package com.norretro.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.SkylabApplicaiton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordThreadManager {

    /**
     * Used for both capture and playback, so files recorded here play back at the same rate.
     */
    public static final int AUDIO_SAMPLE_RATE = 20000;
    public static final int AUDIO_FRAME_LENGTH = 4096;
    private volatile Thread recordThread;
    /**
     * Set true by the worker thread itself and cleared by stopRecord; both worker loops test it.
     */
    volatile boolean recordFlag = false;

    private int bufferSizeInBytes = 0;
    private String name = "wave";
    private static RecordThreadManager recordThreadManager;
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;   // 输入单声道MONO
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT; // 输出格式默认即是PCM_16BIT，但为了之后计算需要，手动配置；
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;   // 输入源
    private AudioRecord audioRecord;   // 录音实例
    private AudioTrack audioTrack;

    public RecordThreadManager() {
        // Two bytes per 16-bit mono sample times the rate gives 40000 bytes, one second of capture
        // buffer.
        bufferSizeInBytes = AUDIO_SAMPLE_RATE * 2;
    }
    public static RecordThreadManager getManager(){
        if(recordThreadManager == null){
            synchronized (RecordThreadManager.class){
                if(recordThreadManager==null){
                    recordThreadManager=new RecordThreadManager();
                }
            }
        }
        return recordThreadManager;
    }

    /**
     * The audio priority is set on the recording thread. Only type 1 writes the file; other types
     * only feed the listener.
     */
    public void startRecord(int type,String ch,RemoteListener listener){

        // Releases any earlier recorder, track and worker before new ones are stored in the same
        // fields.
        stopRecord();
        audioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING, bufferSizeInBytes);
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                writeWavFile(type,ch,listener);

            }
        });
        recordThread.start();
    }
    public void playRecord(String ch, RemoteListener listener){
        stopRecord();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                try {
                    String path = SkylabApplicaiton.appContext.getFilesDir()+"/"+"wave"+ch+".wav";
                    File file=new File(path);
                    short[] sbuffer = new short[AUDIO_FRAME_LENGTH];
                    if (!file.exists()) {
                        // A missing file yields one empty frame with rate 0; the FileInputStream
                        // below then throws FileNotFoundException, which is caught, so the
                        // listener gets no endRecord.
                        listener.recordOfByte(sbuffer,0,0);
                    }
                    DataInputStream dis = new DataInputStream(
                            new BufferedInputStream(new FileInputStream(file)));
                    // Buffer size is in bytes: 4096 bytes hold 2048 samples.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,  AUDIO_FRAME_LENGTH, AudioTrack.MODE_STREAM);
                    audioTrack.play();
                    recordFlag = true;
                    while (true) {
                        // Ends when stopped, or when a later start has replaced this thread.
                        if (!recordFlag || recordThread != Thread.currentThread()) {
                            dis.close();
                            return;
                        }
                        int len = 0;
                        while (dis.available() > 0 && len < sbuffer.length) {
                            // Low byte first, the same layout writeWavFile's little-endian
                            // conversion produces.
                            sbuffer[len] = (short) (((dis.readByte()) & 0xff) + (((dis.readByte()) & 0xff) << 8));
                            len++;
                        }
                        ALog.i("play len="+len);
                        // stopRecord releases the track under the same lock.
                        synchronized (RecordThreadManager.this) {
                            if(audioTrack!=null){
                                audioTrack.write(sbuffer,0,len);
                            }
                        }
                        listener.recordOfByte(sbuffer,AUDIO_SAMPLE_RATE,len);
                        // A short frame ends playback: a 20000-byte file gives 4096, 4096 and 1808
                        // samples, and an exact multiple of 8192 bytes ends with an empty frame.
                        if (len != sbuffer.length) {
                            break;
                        }
                    }
                    ALog.i("play end");

                    // Reached only at end of file; a stop returns above without endRecord.
                    synchronized (RecordThreadManager.this) {
                        if(audioTrack!=null){
                            audioTrack.stop();
                            audioTrack.release();
                            audioTrack=null;
                        }
                    }
                    dis.close();
                    listener.endRecord();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        recordThread.start();
    }

    /**
     * The worker sets the flag, so this can still read false just after startRecord returns.
     */
    public boolean getRecordFlag(){
        return recordFlag;
    }

    /**
     * Runs on the worker: captures frames until stopped, sends each to the listener and, for type
     * 1, appends it to the file.
     */
    private void writeWavFile(int type,String ch,RemoteListener listener){
        ALog.i("buffer size="+bufferSizeInBytes);
        recordFlag = true;
        String  path = SkylabApplicaiton.appContext.getFilesDir()+"/"+"wave"+ch+".wav";
        byte[] buffer = new byte[AUDIO_FRAME_LENGTH * 2];
        ALog.i("wave file ="+ path);
        File waveFile = new File(path);
        // The delete and recreate happen for every type, so a recording with any other type leaves
        // the file empty.
        if(waveFile.exists()){
            waveFile.delete();
        }
        try {
            waveFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(waveFile);
            while(recordFlag){

                short[] sbuffer = new short[AUDIO_FRAME_LENGTH];
                int read;
                // stopRecord releases the recorder under the same lock; a worker that a later
                // start has replaced ends here.
                synchronized (this) {
                    if (recordThread != Thread.currentThread()) {
                        break;
                    }
                    read = audioRecord.read(sbuffer,0,sbuffer.length);
                }
                if(listener!=null){
                  // Passes the whole frame length and 0 as the rate, whatever read returned.
                  listener.recordOfByte(sbuffer,0,sbuffer.length);
                }
                if (AudioRecord.ERROR_INVALID_OPERATION != read&&type==1) {
                    try {
                        // 4096 shorts fill the 8192-byte buffer exactly, low byte first, the
                        // layout playRecord reads back.
                        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(sbuffer);//根据小端格式进行Short类型到Byte类型的转换
                        fos.write(buffer);
                        fos.flush();
                    } catch (IOException e) {
                        ALog.i("AudioRecorder",e.getMessage());
                    }
                }
            }
            fos.close();// 关闭写入流
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Holds the instance monitor that the workers take around read and write, so release cannot
     * interleave with those calls; nulling recordThread makes a running worker exit at its next
     * identity check.
     */
    public synchronized void stopRecord(){
        recordFlag =false;
        if(recordThread!=null) {
            recordThread.interrupt();
        }
        ALog.i("停止录音");
        if(audioTrack!=null){
            audioTrack.stop();
            audioTrack.release();
            audioTrack=null;
        }
        if(audioRecord!=null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord=null;
            ALog.i("释放recorder");

        }
        recordThread=null;
    }

}
