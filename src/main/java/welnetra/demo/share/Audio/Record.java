package welnetra.demo.share.Audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import welnetra.demo.share.lib.DirectionEstimate;

/**
 * Singleton that records stereo at 48 kHz and keeps a sliding window of the latest samples for
 * direction estimation.
 */
public class Record {
    private final String TAG = "Record";
    private AudioRecord audioRecord;
    private int total = 0;
    private int calculated_length = 16384;
    private Boolean recording = false;
    private int[] indexList = {};
    private final Object recordLock = new Object();
    private int N = 2048;
    private short[] memeory = new short[calculated_length];
    private Listener listener;
    private HandlerAngle handler;
    private static Record record;

    private Record() {
        audioRecord = createAudioRecord();
        handler = HandlerAngle.getInstance();
    }

    public static Record getInstance() {
        if (record == null) {
            record = new Record();
        }
        return record;
    }

    public Boolean isRecording() {
        return recording;
    }

    public Thread startRecording = new Thread() {
        private long delay = 0;

        @Override
        public void run() {

            // The lock and the recording check together stop a second loop from starting; a Thread
            // object can be started only once anyway.
            synchronized (recordLock) {
                if (recording) {
                    return;
                }
                recording = true;
                audioRecord.startRecording();
                while (recording) {
                    short buffer[] = read(N);
                    // The window keeps the newest calculated_length samples. With 16384 and N
                    // 2048, it shifts 14336 older samples left and appends the 2048 new ones at
                    // offset 14336. The lock keeps setCalculatedLength from changing the length
                    // and the array between the two.
                    synchronized (Record.this) {
                        if (calculated_length <= N) {
                            System.arraycopy(buffer, N - calculated_length, memeory, 0, calculated_length);
                        } else {
                            System.arraycopy(memeory, N, memeory, 0, calculated_length - N);
                            System.arraycopy(buffer, 0, memeory, calculated_length - N, N);
                        }
                    }
                    if (indexList.length != 0 && handler.getDealOK()) {
                        // A copy of the window is handed over, so the next block's shift does not
                        // change it while the handler thread reads it.
                        handler.sendMessageCalculate(memeory.clone(), indexList);
                        // Results are flushed to the listener at most once a second, and a fresh
                        // map is started each time. The handler adds its pairs under the same lock,
                        // so none is lost between the hand-over and the swap.
                        if (System.currentTimeMillis()- delay>1000) {
                            // A listener must be set before recording with a non-empty index list,
                            // or this line throws.
                            synchronized (handler) {
                                listener.getAngle(handler.getAngleList());
                                handler.setAngleList(new HashMap<>());
                            }
                            delay = System.currentTimeMillis();
                        }
                    }
                }
                Log.d(TAG, "over recording");
            }
        }
    };

    public void onStop() {
        recording = false;
        audioRecord.stop();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onDestroy() {
        onStop();
        audioRecord.release();
        handler.ThreadQuit();
    }

    private AudioRecord createAudioRecord() {
        int sampleRateInHz = 48000;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int recordBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRateInHz)
                            .setChannelMask(channelConfig)
                            .build())
                    .setBufferSizeInBytes(recordBufSize)
                    .build();
        } else {
            return new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, recordBufSize);
        }
    }

    private short[] read(int length) {
        short buffer[] = new short[length];
        int len = 0;
        while (len < length) {
            // Reads in chunks of at most 1024 shorts; an error or zero read returns a partly
            // filled buffer.
            int r = audioRecord.read(buffer, len, Math.min(1024, length - len));
            if (r <= 0) return buffer;

            // A first chunk that ends in 0 is discarded and read again, so leading silent reads
            // are skipped.
            if (len == 0 && buffer[r - 1] == 0) {
                buffer = new short[length];
            } else len += r;
        }
        return buffer;
    }

    public void resetRecord(ArrayList<Integer> list, int total) {
        // Lists are compared through their string forms, e.g. "[1, 2]" for both the array and the
        // list.
        if (!Arrays.toString(indexList).equals(list.toString())) {
            indexList = listToArray(list);
            listener.indexListChange(listToStringArray(list));
        }
        if (this.total != total) {
            this.total = total;
            setCalculatedLength(this.total);
        }
    }

    private synchronized void setCalculatedLength(int total) {
        // The window length is twice the value returned by the estimator for this total, and the
        // window starts again empty.
        calculated_length = 2 * DirectionEstimate.static_Set_User_ID(total);
        memeory = new short[calculated_length];
    }

    private int[] listToArray(ArrayList<Integer> list) {
        int[] res = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            res[i] = list.get(i);
        }
        return res;
    }

    private ArrayList<String> listToStringArray(ArrayList<Integer> list) {
        ArrayList<String> res = new ArrayList<>();
        for (Integer i : list) {
            res.add(String.valueOf(i));
        }
        return res;
    }
}
