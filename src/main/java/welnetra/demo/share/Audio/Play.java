package welnetra.demo.share.Audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import welnetra.demo.share.lib.AudioGenerator;

/**
 * Loops one PCM buffer through a streaming AudioTrack at 48 kHz, mono, 16-bit.
 */
public class Play {
    private final String TAG = "Play";
    public volatile Boolean sending = false;
    public volatile Boolean playing = false;
    private AudioTrack track;
    private Thread player;
    private short[] data;
    /**
     * Buffer size in bytes for the track; later changes do not resize a track that already exists.
     */
    private int length = 8192;
    private int hz = 48000;
    private Context context;
    private int total = 0;
    private int index = 0;

    public Play(Context context) {
        this.context = context;
        data = getShort();
        initTrack();
    }

    private void initTrack() {
        track = new AudioTrack(AudioManager.STREAM_MUSIC, hz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, length, AudioTrack.MODE_STREAM);
    }

    private short[] getShort() {
        short[] buffer = null;
        // Reads only the first line of the asset as comma-separated samples; any failure leaves
        // data null. The asset stream is closed with its reader.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(context.getAssets().open("send.txt")))) {
            String str;
            if ((str = bf.readLine()) != null) {
                String[] node = str.split(",");
                buffer = new short[node.length];
                for (int i = 0; i < node.length; i++) {
                    buffer[i] = Short.parseShort(node[i]);
                }
            }
        } catch (Exception ignored) {
        }
        return buffer;
    }

    public void sendAudio() {
        // sending asks the loop to run and playing marks that it is running, so a second call while
        // playing or still stopping does nothing.
        if (!sending && !playing) {
            sending = true;
            player = new Thread(new Runnable() {
                @Override
                public void run() {
                    playing = true;
                    track.play();
                    while (sending) {
                        // Writes the whole buffer each pass and picks up a new array from setAudio
                        // at the next write.
                        track.write(data, 0, data.length);
                    }
                    track.stop();
                    playing = false;
                }
            });
            player.start();
        }
    }

    public synchronized Boolean setAudio(int index, int total) {
        if (index >= 0 && total >= 0) {
            // Returns false when the same index and total are already set, so the audio is not
            // generated again.
            if (this.total == total && this.index == index) {
                return false;
            }
            this.total = total;
            this.index = index;
            data = AudioGenerator.static_Get_Audio_Data(total, index);
            length = data.length;
            return true;
        }
        // Negative values are stored without changing the audio data, and the method still returns
        // true.
        this.total = total;
        this.index = index;
        return true;
    }

    public void stopSend() {
        sending = false;
    }

    /**
     * Stops the playback loop and waits for its thread, so the track is not released under a write.
     */
    public void onDestroy() {
        stopSend();
        if (player != null) {
            try {
                player.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        track.release();
        track = null;
    }
}
