/*
 * Robolectric tests run the app against a MIDI service built inside the test. MidiSystem
 * implements the binder interface that MidiManager talks to, Device objects are the plugged
 * devices, and Pipe gives each port a FIFO carrying the framework's packet format. Before each
 * test the midi rule registers that service and sets the MIDI feature, using the test method's
 * name to decide whether the feature is on and whether a keyboard is plugged from the start. Tests
 * read what the app sent from a device's toDevice pipe, push notes in with play(), and check the
 * Write Notes track, the app's own declared device and the legacy engine. waitFor and waitUntil
 * poll with short sleeps and idle the main looper, so both the app's work and the pipe data have
 * time to arrive.
 */
package com.jalnovio.musicpa.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.midi.MidiDispatcher;
import com.britevio.musicpa.AppTestBase;
import com.britevio.musicpa.AssistantContent;
import com.britevio.musicpa.R;
import com.jalnovio.base.controls.SimpleSpinner;
import com.jalnovio.musicpa.data.NoteTrack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * MIDI devices (jobs 65 to 67). Robolectric has no MIDI service, so the test hands Android's
 * MidiManager one: an outside keyboard whose ports are pipes, and the devices the app declares.
 */
public class MidiDevicesTest extends AppTestBase {

    /**
     * Built anew for each test inside the rule.
     */
    private MidiSystem system;
    /**
     * The keyboard plugged by the rule or, in pluggedLater tests, by the test itself.
     */
    private Device keys;

    /** Before the app starts: the device is plugged in, and MIDI is there unless the test is about legacy USB. */
    @Rule
    public final TestRule midi = new TestRule() {
        @Override
        public Statement apply(final Statement base, final Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    // A new Sound, so a new MIDI engine, for this test's app (closing the old one's
                    // pipes needs java.io opened to Robolectric).
                    ReflectionHelpers.setStaticField(AssistantContent.class, "mSound", null);
                    // Method names beginning with "legacy" turn FEATURE_MIDI off, and the legacy
                    // test expects MidiEngineLegacy as a result.
                    boolean legacy = description.getMethodName().startsWith("legacy");
                    org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                            .setSystemFeature(PackageManager.FEATURE_MIDI, !legacy);
                    system = new MidiSystem();
                    // Tests named "pluggedLater…" start with no device, so they can plug one while
                    // the app runs.
                    if (!description.getMethodName().startsWith("pluggedLater"))
                        keys = system.plug(new Device(null), "Keys");
                    // Registering under Context.MIDI_SERVICE makes MidiManager get this MidiSystem
                    // as its binder. All of this setup happens before base.evaluate().
                    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, system);
                    base.evaluate();
                }
            };
        }
    };

    @Test
    public void deviceGetsTheAppsNotesAndProgramChanges() {
        assertTrue(AssistantContent.getSound().getMidiEngine() instanceof MidiEngineMarshmallow);
        clickText(activity.getString(R.string.activity_writenotes));
        // Tapping note 60 must send note-on 90 3c 64 and then note-off 80 3c 64 (60 = 0x3c,
        // velocity 100 = 0x64) to the device's input pipe.
        tapKey(60);
        // Polls until the note-off arrives and keeps everything read up to then, so the two
        // messages' positions can be compared.
        String sent = waitFor(keys.toDevice, "80 3c 64");
        assertTrue(sent, sent.indexOf("80 3c 64") > sent.indexOf("90 3c 64") && sent.contains("90 3c 64"));

        activity.onBackPressed();
        idle();
        click(R.id.home_track_samples);
        SimpleSpinner programs = view(R.id.sounds_detail_midiprogram);
        programs.setSelection(1);
        idle();
        // The earlier waitFor already drained the note bytes, so this read begins with the program
        // change packet: type byte 01, then status c0 for channel 0.
        assertTrue(waitFor(keys.toDevice, "c0 ").startsWith("01 c0 "));
        assertEquals(activity.getString(R.string.midi_device),
                ((TextView) view(R.id.sounds_detail_mididevice)).getText().toString());
    }

    @Test
    public void deviceNotesReachWriteNotesAndFreePlay() throws Exception {
        clickText(activity.getString(R.string.activity_writenotes));
        // Note-on for 64 at velocity 90, then note-off; the note must become the last one on
        // channel 0 in Write Notes.
        keys.play(0x90, 64, 90);
        keys.play(0x80, 64, 0);
        waitUntil(() -> note(0, 1) == 64);

        activity.onBackPressed();
        idle();
        clickText(activity.getString(R.string.activity_freeplay));
        click(R.id.freeplay_detail_metronome);
        click(R.id.freeplay_detail_record);
        keys.play(0x90, 67, 90);
        Thread.sleep(300); // held longer than the 120 ms FreePlay takes off note ends
        keys.play(0x80, 67, 0);
        // A short pause and idle so the note-off is handled before recording stops.
        Thread.sleep(100);
        idle();
        click(R.id.freeplay_detail_record);
        // Play turns on once something was recorded.
        assertTrue(view(R.id.freeplay_detail_play).isEnabled());
    }

    @Test
    public void ownDeviceIsDeclaredAndMirrorsTheAppsOutput() throws Exception {
        // Read from the app's manifest meta-data by getServiceDeviceInfo, as the system would list
        // it.
        MidiDeviceInfo own = system.getServiceDeviceInfo(activity.getPackageName(), MusicPAMidiDeviceService.class.getName());
        assertEquals("JalnoVio", own.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER));
        assertEquals("MusicPA", own.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT));
        assertEquals(1, own.getInputPortCount());
        assertEquals(1, own.getOutputPortCount());

        // Another app opens the device: the system starts the service and connects to its output.
        MusicPAMidiDeviceService service = Robolectric.buildService(MusicPAMidiDeviceService.class).create().get();
        // Binding with the MidiDeviceService action must give a binder.
        assertNotNull(service.onBind(new Intent(MidiDeviceService.SERVICE_INTERFACE)));
        Device other = new Device(null);
        ((MidiDispatcher) service.getOutputPortReceivers()[0]).getSender().connect(other);

        clickText(activity.getString(R.string.activity_writenotes));
        tapKey(60);
        // A key tapped in Write Notes must reach the receiver connected to the service's output
        // port, with both its note-on and its note-off.
        assertTrue(waitFor(other.toDevice, "80 3c 64").contains("90 3c 64"));
    }

    /** B8: neither a device plugged in after some screens nor the app's own device adds notes. */
    @Test
    public void pluggedLaterAndOwnDeviceAddNoExtraNotes() throws Exception {
        // After three trips to Write Notes, the app's own service device and then a keyboard are
        // plugged. The track must then hold exactly two notes, the tapped 60 and the keyboard's
        // 64, so neither device adds a copy.
        for (int i = 0; i < 3; i++) {
            clickText(activity.getString(R.string.activity_writenotes));
            activity.onBackPressed();
            idle();
        }
        // With a service class, plug() uses the manifest info (id 100), and opening its output
        // starts a service instance whose output feeds that port.
        system.plug(new Device(MusicPAMidiDeviceService.class), null);
        // Second in the device list after the own device, so this keyboard gets id 2.
        keys = system.plug(new Device(null), "Keys");
        clickText(activity.getString(R.string.activity_writenotes));
        tapKey(60);
        keys.play(0x90, 64, 90);
        keys.play(0x80, 64, 0);
        // About 300 ms of sleeping and idling gives any late duplicate time to land before the
        // count.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
        NoteTrack track = track(0);
        assertEquals(track.toString(), 2, track.size());
        assertEquals(64, note(0, 1));
    }

    /** A keyboard with two MIDI outs: a note played on it comes in once. */
    @Test
    public void pluggedLaterDeviceWithTwoOutputsGivesEachNoteOnce() throws Exception {
        Device twoOuts = new Device(null);
        // If the app opened both outputs, play() would write the note into two pipes and the track
        // would get it twice.
        twoOuts.outputs = new String[]{"out 1", "out 2"};
        system.plug(twoOuts, "Keys");
        clickText(activity.getString(R.string.activity_writenotes));
        twoOuts.play(0x90, 64, 90);
        twoOuts.play(0x80, 64, 0);
        waitUntil(() -> note(0, 1) == 64);
        // waitUntil only shows that the note arrived; this pause lets a second copy arrive before
        // the count.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
        NoteTrack track = track(0);
        assertEquals(track.toString(), 1, track.size());
    }

    @Test
    public void legacyUsbFindsNoDeviceAndSaysSo() {
        // With FEATURE_MIDI off by the rule, the engine is the legacy one, the MIDI menu item is
        // hidden, and the samples screen shows the "none" string as the device.
        assertTrue(AssistantContent.getSound().getMidiEngine() instanceof MidiEngineLegacy);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.application_settings_midi_on).isVisible());
        click(R.id.home_track_samples);
        assertEquals(activity.getString(R.string.none),
                ((TextView) view(R.id.sounds_detail_mididevice)).getText().toString());
    }

    /** A MIDI device: what the app sends it lands in toDevice; play() sends to the app. */
    static class Device extends MidiReceiver {
        /**
         * One pipe shared by every input port opened; the app writes into it and the test reads
         * from it.
         */
        final Pipe toDevice = new Pipe();
        /**
         * One pipe per output port opened; play() writes into each of them.
         */
        final ArrayList<Pipe> fromDevice = new ArrayList<>();
        /**
         * Non-null only for the app's own declared device.
         */
        final Class<?> service;
        /**
         * Output port names; plug() takes the output port count from their number.
         */
        String[] outputs = {"out"};
        /**
         * Set by plug() and returned by the server's getDeviceInfo.
         */
        MidiDeviceInfo info;

        Device(Class<?> service) {
            this.service = service;
        }

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            // Only the count bytes starting at offset are kept, not the whole buffer.
            toDevice.write(Arrays.copyOfRange(msg, offset, offset + count));
        }

        /**
         * Each int is cast to a byte, so 0x90 keeps its bit pattern even though it is negative as
         * a Java byte. If no output port has been opened yet, the message goes nowhere.
         */
        void play(int... msg) throws IOException {
            byte[] bytes = new byte[msg.length];
            for (int i = 0; i < msg.length; i++)
                bytes[i] = (byte) msg[i];
            for (Pipe pipe : fromDevice)
                pipe.write(bytes);
        }

        IMidiDeviceServer.Stub server() {
            // A new server stub on each openDevice call, tied to this Device's pipes.
            return new IMidiDeviceServer.Stub() {
                public FileDescriptor openInputPort(IBinder token, int port) {
                    // Every port index maps to the same toDevice pipe.
                    return toDevice.fd();
                }

                public FileDescriptor openOutputPort(IBinder token, int port) {
                    final Pipe pipe = new Pipe(); // each opener has a port of its own
                    // Added before returning, so play() reaches this port from its first message
                    // on.
                    fromDevice.add(pipe);
                    if (service != null) // a service's device: the system starts it and reads its output port
                        ((MidiDispatcher) Robolectric.buildService((Class<MusicPAMidiDeviceService>) service).create().get()
                                .getOutputPortReceivers()[0]).getSender().connect(new MidiReceiver() {
                            public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
                                pipe.write(Arrays.copyOfRange(msg, offset, offset + count));
                            }
                        });
                    return pipe.fd();
                }

                // Closing a port or the device does nothing here.
                public void closePort(IBinder token) {
                }

                public void closeDevice() {
                }

                public int connectPorts(IBinder token, FileDescriptor fd, int port) {
                    // Reports success without connecting anything.
                    return 0;
                }

                public MidiDeviceInfo getDeviceInfo() {
                    return info;
                }

                public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
                }
            };
        }
    }

    /** A named pipe carrying MIDI packets as the framework's ports write them: type 1, data, an 8 byte time. */
    static class Pipe {
        /**
         * A single read-write descriptor on the FIFO. in reads through that same descriptor, and
         * each use of a Pipe takes one direction: the app writes and the test reads, or the other
         * way round.
         */
        RandomAccessFile file;
        FileInputStream in;

        Pipe() {
            try {
                // The temp file only reserves a unique path: it is deleted, and mkfifo puts a FIFO
                // there before the pipe is opened.
                File f = File.createTempFile("midi", ".pipe");
                f.delete();
                new ProcessBuilder("mkfifo", f.getPath()).start().waitFor();
                // On Linux, opening a FIFO for reading and writing does not wait for another end,
                // as a read-only open would.
                file = new RandomAccessFile(f, "rw");
                in = new FileInputStream(file.getFD());
            } catch (Exception e) {
                // Any failure here, such as mkfifo not being available, fails the test when the
                // pipe is built.
                throw new RuntimeException(e);
            }
        }

        FileDescriptor fd() {
            try {
                // The framework gets this same descriptor.
                return file.getFD();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** One packet, once the reader took the one before. */
        void write(byte[] data) throws IOException {
            // Waits at most 200 × 5 ms = 1 s for unread bytes to be taken, then writes anyway.
            for (int i = 0; i < 200 && in.available() > 0; i++)
                SystemClock.sleep(5);
            // For example, play(0x90, 64, 90) gives 12 bytes: 01, then 90 40 5a, then eight zero
            // bytes for the time.
            byte[] packet = new byte[1 + data.length + 8];
            packet[0] = 1; // data
            System.arraycopy(data, 0, packet, 1, data.length);
            file.write(packet);
        }

        /** What came through so far, in hex, packets separated by "|". */
        String read() throws IOException {
            // Reads only what is already buffered, so it never blocks; an empty pipe gives "".
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            StringBuilder sb = new StringBuilder();
            // Each byte as two lowercase hex digits and a space; a negative Java byte such as 0x90
            // still prints "90 ".
            for (byte b : bytes)
                sb.append(String.format("%02x ", b));
            return sb.toString();
        }
    }

    /** Stands in for the system's MIDI service: lists and opens the plugged devices. */
    static class MidiSystem extends IMidiManager.Stub {
        /**
         * Every plugged device in plug order, as getDevices returns them.
         */
        final ArrayList<MidiDeviceInfo> devices = new ArrayList<>();
        /**
         * Devices by id, for openDevice.
         */
        final HashMap<Integer, Device> opened = new HashMap<>();
        /**
         * Listeners registered through MidiManager; plug() tells each one.
         */
        final ArrayList<IMidiDeviceListener> listeners = new ArrayList<>();

        Device plug(Device device, String product) {
            Bundle props = new Bundle();
            props.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
            // Service devices take their info from the manifest. Others are USB devices numbered
            // by list size (the first gets 1), with one input named "in" and one output per name
            // in outputs.
            device.info = device.service != null
                    ? getServiceDeviceInfo(RuntimeEnvironment.getApplication().getPackageName(), device.service.getName())
                    : new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, devices.size() + 1, 1, device.outputs.length,
                            new String[]{"in"}, device.outputs, props, false, -1);
            devices.add(device.info);
            opened.put(device.info.getId(), device);
            // Telling the listeners lets an app that is already running see a device plugged
            // later.
            for (IMidiDeviceListener listener : listeners)
                try {
                    listener.onDeviceAdded(device.info);
                } catch (android.os.RemoteException e) {
                    throw new RuntimeException(e);
                }
            return device;
        }

        public MidiDeviceInfo[] getDevices() {
            return devices.toArray(new MidiDeviceInfo[0]);
        }

        public MidiDeviceInfo[] getDevicesForTransport(int transport) {
            // The transport is ignored, so every device is listed.
            return getDevices();
        }

        public void registerListener(IBinder token, IMidiDeviceListener listener) {
            listeners.add(listener);
        }

        public void unregisterListener(IBinder token, IMidiDeviceListener listener) {
            listeners.remove(listener);
        }

        public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) {
            try {
                // Finds the device by the id in the info and hands the caller a new server stub
                // for it, with a fresh token.
                callback.onDeviceOpened(opened.get(info.getId()).server(), new Binder());
            } catch (android.os.RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        public void openBluetoothDevice(IBinder token, android.bluetooth.BluetoothDevice device, IMidiDeviceOpenCallback callback) {
        }

        public void closeDevice(IBinder token, IBinder deviceToken) {
        }

        public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int inputs, int outputs, String[] inputNames,
                String[] outputNames, Bundle properties, int type, int protocol) {
            return null;
        }

        public void unregisterDeviceServer(IMidiDeviceServer server) {
        }

        /** As the system does: the device a package's MidiDeviceService declares in its manifest. */
        public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
            try {
                PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
                // Takes the first service in the package that handles the MidiDeviceService
                // action, with meta-data loaded, and asserts it is the expected class.
                ServiceInfo service = pm.queryIntentServices(new Intent(MidiDeviceService.SERVICE_INTERFACE)
                        .setPackage(packageName), PackageManager.GET_META_DATA).get(0).serviceInfo;
                assertEquals(className, service.name);
                XmlResourceParser xml = service.loadXmlMetaData(pm, MidiDeviceService.SERVICE_INTERFACE);
                Bundle props = new Bundle();
                ArrayList<String> inputs = new ArrayList<>(), outputs = new ArrayList<>();
                // Goes through every start tag: "device" gives the manufacturer and product, and
                // each "input-port" or "output-port" adds a port name in document order.
                for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                    if (e != XmlPullParser.START_TAG)
                        continue;
                    if (xml.getName().equals("device")) {
                        props.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, xml.getAttributeValue(null, "manufacturer"));
                        props.putString(MidiDeviceInfo.PROPERTY_PRODUCT, xml.getAttributeValue(null, "product"));
                    } else if (xml.getName().equals("input-port")) {
                        inputs.add(xml.getAttributeValue(null, "name"));
                    } else if (xml.getName().equals("output-port")) {
                        outputs.add(xml.getAttributeValue(null, "name"));
                    }
                }
                // A virtual device with the fixed id 100, whose port counts come from the parsed
                // names.
                return new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 100, inputs.size(), outputs.size(),
                        inputs.toArray(new String[0]), outputs.toArray(new String[0]), props, false, -1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo info) {
            return null;
        }

        public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {
        }

        public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {
        }
    }

    /** Waits until the pipe carried these bytes (in hex); returns all it carried. */
    private String waitFor(Pipe pipe, String bytes) {
        StringBuilder got = new StringBuilder();
        try {
            // Up to 200 rounds of idle, read and 5 ms sleep. Reads are appended before matching,
            // so the bytes may be split across reads.
            for (int i = 0; i < 200 && got.indexOf(bytes) < 0; i++) {
                idle();
                got.append(pipe.read());
                SystemClock.sleep(5);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Returned even if the bytes never came, so the caller's assertion can show what did
        // arrive.
        return got.toString();
    }

    private void waitUntil(Callable<Boolean> done) throws Exception {
        // Up to 200 × 10 ms; the final call is asserted, so a timeout fails the test.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    private NoteTrack track(int channel) {
        return (NoteTrack) AssistantContent.getItemById(AssistantContent.AssistantIds.WriteNotes)
                .helper.getLibrary().getActiveSong().getActiveSection().get(channel);
    }

    private int note(int channel, int n) {
        NoteTrack track = track(channel);
        // n=1 is the last note; the result is -1 when the track holds fewer than n notes.
        return track.size() < n ? -1 : track.get(track.size() - n).Note;
    }

    /** Touches and lets go the on-screen key of this note. */
    private void tapKey(int note) {
        // The key is the view whose id is the note number, inside the container tagged "keyboard".
        View key = activity.getWindow().getDecorView().findViewWithTag("keyboard").findViewById(note);
        int[] at = new int[2];
        key.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and UP share one time, so the tap has no held duration; x is max(left, 30) + 10
            // as in the other touch helpers.
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Math.max(at[0], 30) + 10, at[1] + key.getHeight() / 2f, 0));
            idle();
        }
    }

    @Override
    protected void clickText(String text) {
        // Dismisses the help overlay before every click by text, with the same 300 ms wait and at
        // most 30 taps.
        idle(300);
        for (int i = 0; i < 30 && view(R.id.assistant_detail_help).getVisibility() == View.VISIBLE; i++)
            click(R.id.assistant_detail_help);
        super.clickText(text);
    }
}
