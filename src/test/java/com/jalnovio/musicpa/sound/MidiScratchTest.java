package com.jalnovio.musicpa.sound;

import android.content.Context;
import android.media.midi.*;
import android.os.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class MidiScratchTest {
    static class Fake extends IMidiManager.Stub {
        public MidiDeviceInfo[] getDevices() { System.out.println("getDevices"); return new MidiDeviceInfo[0]; }
        public MidiDeviceInfo[] getDevicesForTransport(int t) { return new MidiDeviceInfo[0]; }
        public void registerListener(IBinder b, IMidiDeviceListener l) { System.out.println("registerListener"); }
        public void unregisterListener(IBinder b, IMidiDeviceListener l) {}
        public void openDevice(IBinder b, MidiDeviceInfo i, IMidiDeviceOpenCallback c) {}
        public void openBluetoothDevice(IBinder b, android.bluetooth.BluetoothDevice d, IMidiDeviceOpenCallback c) {}
        public void closeDevice(IBinder a, IBinder b) {}
        public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer s, int a, int b, String[] c, String[] d, Bundle e, int f, int g) { return null; }
        public void unregisterDeviceServer(IMidiDeviceServer s) {}
        public MidiDeviceInfo getServiceDeviceInfo(String p, String c) { System.out.println("svcinfo " + p + " " + c); return null; }
        public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo i) { return null; }
        public void setDeviceStatus(IMidiDeviceServer s, MidiDeviceStatus st) {}
        public void updateTotalBytes(IMidiDeviceServer s, int a, int b) {}
    }

    @Test
    public void scratch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        System.out.println("before: " + c.getSystemService(Context.MIDI_SERVICE));
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, new Fake());
        MidiManager m = (MidiManager) c.getSystemService(Context.MIDI_SERVICE);
        System.out.println("after: " + m);
        if (m != null) System.out.println("devices " + m.getDevices().length);
        try {
            FileDescriptor a = new FileDescriptor(), b = new FileDescriptor();
            android.system.Os.socketpair(android.system.OsConstants.AF_UNIX, android.system.OsConstants.SOCK_SEQPACKET, 0, a, b);
            System.out.println("socketpair ok " + a.valid());
        } catch (Throwable t) { System.out.println("socketpair: " + t); }
        File f = new File(System.getProperty("java.io.tmpdir"), "fifo" + System.nanoTime());
        new ProcessBuilder("mkfifo", f.getPath()).start().waitFor();
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        r.write(new byte[]{1,2,3});
        System.out.println("fifo avail " + new FileInputStream(r.getFD()).available());
    }
}
