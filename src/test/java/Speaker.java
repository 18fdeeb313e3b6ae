/*
 * A stand-in for the audio device in the tests: this machine has no audio line, so Java Sound
 * finds this mixer (META-INF/services) and MicroEmulator's players open their clips on it. A clip
 * plays for the length of its sound, times its loops, or for ever; then it stops as a line does,
 * with a STOP event. Nothing is heard: the tests count what starts and what plays.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Java Sound asks getMixerInfo for the mixers on offer and getMixer for one of them. Every line
 * the mixer hands out is the clip of a fresh Sound.
 */
public class Speaker extends MixerProvider {

    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    static final Mixer.Info INFO = new Mixer.Info("Speaker", "tests", "the tests' audio line", "1") {
    };
    /**
     * One entry per play, in the order plays began. It is never cleared, so tests compare counts
     * before and after, and a clip played again appears again.
     */
    static final List<Sound> sounds = new ArrayList<Sound>();
    /**
     * A daemon timer, so pending stops do not keep the JVM alive.
     */
    static final Timer timer = new Timer(true);

    /** Clips started so far. */
    static synchronized int starts() {
        return sounds.size();
    }

    /** Clips that loop for ever and play now. */
    static synchronized int looping() {
        int n = 0;
        for (Sound s : sounds)
            n += s.running && s.loops == Clip.LOOP_CONTINUOUSLY ? 1 : 0;
        return n;
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO)
            throw new IllegalArgumentException();
        // A new proxy on each call. It answers only the methods named below and gives defaults for
        // the rest.
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class},
                new InvocationHandler() {
                    public Object invoke(Object mixer, Method m, Object[] a) {
                        String name = m.getName();
                        if (name.equals("getMixerInfo"))
                            return INFO;
                        if (name.equals("isLineSupported"))
                            return ((Line.Info) a[0]).getLineClass() == Clip.class;
                        if (name.equals("getLine"))
                            return new Sound().clip;
                        if (name.equals("getMaxLines"))
                            return AudioSystem.NOT_SPECIFIED;
                        if (name.equals("getSourceLineInfo"))
                            return new Line.Info[] {new Line.Info(Clip.class)};
                        // Any other method that returns an array, such as getTargetLineInfo, gets
                        // an empty one of the right type rather than null.
                        if (m.getReturnType().isArray())
                            return java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), 0);
                        return zero(mixer, m, a);
                    }
                });
    }

    /**
     * Defaults shared by both proxies: identity for equals and hashCode, a fixed name for
     * toString, false or zero for boolean, int, long and float, and null for any other type, void
     * included.
     */
    static Object zero(Object self, Method m, Object[] a) {
        Class<?> type = m.getReturnType();
        if (m.getName().equals("equals"))
            return self == a[0];
        if (m.getName().equals("hashCode"))
            return System.identityHashCode(self);
        if (m.getName().equals("toString"))
            return "Speaker";
        if (type == boolean.class)
            return Boolean.FALSE;
        if (type == int.class)
            return Integer.valueOf(0);
        if (type == long.class)
            return Long.valueOf(0);
        return type == float.class ? (Object) Float.valueOf(0) : null;
    }

    /** One clip: its length in ms, its loops, and whether it plays. */
    static class Sound implements InvocationHandler {
        final Clip clip = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, this);
        final List<LineListener> listeners = new ArrayList<LineListener>();
        /**
         * Length of one pass of the sound in milliseconds, set by open.
         */
        long length;
        int loops;
        boolean open, running;
        /**
         * Number of the latest play; each timer task keeps the number it was made for.
         */
        int played;

        public Object invoke(Object self, Method m, Object[] a) throws Exception {
            String name = m.getName();
            if (name.equals("open") && a != null && a[0] instanceof AudioInputStream) {
                AudioInputStream in = (AudioInputStream) a[0];
                // Frames times 1000 over frames per second: 44100 frames at 22050 per second give
                // 2000 ms.
                length = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
                open = true;
            } else if (name.equals("addLineListener")) {
                listeners.add((LineListener) a[0]);
            } else if (name.equals("start")) {
                play(0);
            } else if (name.equals("loop")) {
                play((Integer) a[0]);
            } else if (name.equals("stop")) {
                end(played);
            } else if (name.equals("close")) {
                open = false;
            } else if (name.equals("isOpen")) {
                return open;
            } else if (name.equals("isRunning") || name.equals("isActive")) {
                return running;
            }
            return zero(self, m, a);
        }

        void play(int count) {
            synchronized (Speaker.class) {
                // A clip that is running or not open ignores the call and records no start.
                if (running || !open)
                    return;
                loops = count;
                running = true;
                sounds.add(this);
            }
            // The play's number travels with its timer task, so a late task from an earlier play
            // cannot stop a later one.
            final int play = ++played;
            if (count != Clip.LOOP_CONTINUOUSLY) {
                // A continuous loop gets no timer and plays until stop. Otherwise the clip stops
                // after count + 1 passes plus 1 ms: a 500 ms sound looped twice stops after 1501
                // ms.
                timer.schedule(new TimerTask() {
                    public void run() {
                        end(play);
                    }
                }, length * (count + 1) + 1);
            }
        }

        void end(int play) {
            synchronized (Speaker.class) {
                // A stale number, or a clip already stopped, does nothing, so stop and the timer
                // never both send STOP for one play.
                if (!running || play != played)
                    return;
                running = false;
            }
            // Listeners are told outside the lock, over a copy of the list, with a STOP event at
            // frame position 0.
            for (LineListener l : new ArrayList<LineListener>(listeners))
                l.update(new LineEvent(clip, LineEvent.Type.STOP, 0));
        }
    }
}
