/*
 * Runs direction estimation off the recording thread through a singleton that owns one
 * HandlerThread and its Handler. The caller passes a sample window and an index array to
 * sendMessageCalculate, which wraps them in a Bundle and posts a message. The handler thread feeds
 * them to DirectionEstimate, reads per-index weights, and appends (weight, angle) pairs to
 * angleList under this object's lock. Record reads and swaps that map under the same lock, and it
 * checks getDealOK so that it only posts a new window once the previous one has been processed.
 */
package welnetra.demo.share.Audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import welnetra.demo.share.lib.DirectionEstimate;

public class HandlerAngle {
    private final String TAG = "HandlerAngle";
    private HandlerThread thread = new HandlerThread("HandlerAngle");
    private Handler handler;
    private static HandlerAngle handlerAngle;
    /**
     * Keys are indexes written as decimal strings, and each list alternates weight and angle. For
     * example, two accepted results for index 3 give "3" → [w1, a1, w2, a2]. A key exists only
     * after its first accepted angle.
     */
    private HashMap<String, ArrayList<Double>> angleList = new HashMap<>();
    /**
     * False while a message is being processed and true otherwise; Record uses it to skip windows
     * instead of queueing them.
     */
    private Boolean dealOK = true;

    public static HandlerAngle getInstance() {
        if (handlerAngle == null) {
            handlerAngle = new HandlerAngle();
        }
        return handlerAngle;
    }

    private HandlerAngle() {
        thread.start();
        setHandler();

    }

    private void setHandler() {
        handler = new Handler(thread.getLooper()) {
            Bundle bundle;

            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                bundle = msg.getData();
                // Cleared before the estimation starts, so the producer sees the handler as busy
                // for the whole computation.
                dealOK = false;
                if (msg.what == 0) {
                    short[] read = bundle.getShortArray("read");
                    int[] index = bundle.getIntArray("index");
                    double[] angleMulti = DirectionEstimate.static_Feed_Data(read, index);
                    double[] weight = DirectionEstimate.static_Get_SNR();
                    assert index != null;
                    // The angle and weight arrays must line up with the index array position by
                    // position, and any mismatch stops the handler thread with an Error.
                    if (angleMulti == null || angleMulti.length != index.length || weight.length != index.length) {
                        throw new Error("angleMulti.length != list.length");
                    } else {
                        // Record holds this same lock when it passes the map to the listener and
                        // installs a fresh one, so a batch of pairs is never split between two
                        // maps.
                        synchronized (HandlerAngle.this) {
                            for (int i = 0; i < index.length; i++) {
                                // NaN results and angles that are zero or negative are dropped, so
                                // in a given round an index may add nothing.
                                if (!Double.isNaN(angleMulti[i]) && angleMulti[i] > 0) {
                                    String key = String.valueOf(index[i]);
                                    if (!angleList.containsKey(key)) {
                                        angleList.put(key, new ArrayList<>());
                                    }
                                    Objects.requireNonNull(angleList.get(key)).add(weight[i]);
                                    Objects.requireNonNull(angleList.get(key)).add(angleMulti[i]);
                                }
                            }
                        }
                    }
                }
                dealOK = true;
            }
        };
    }

    void setAngleList(HashMap<String, ArrayList<Double>> angleList){
        // The map is swapped from the recording thread while the handler thread adds to it; both
        // hold this object's lock for that (Record takes it around the hand-over and the swap).
        this.angleList=angleList;
    }
    HashMap<String, ArrayList<Double>> getAngleList(){
        return this.angleList;
    }

    /**
     * The arrays travel in a Bundle under the keys "read" and "index"; what = 0 is the only
     * message code the handler acts on.
     */
    void sendMessageCalculate(short[] read, int[] index) {
        Bundle bundle = new Bundle();
        bundle.putShortArray("read", read);
        bundle.putIntArray("index", index);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 0;
        handler.sendMessage(msg);
    }

    /**
     * Stops the looper, and messages still queued are discarded and never processed.
     */
    void ThreadQuit() {
        thread.quit();
    }

    public Boolean getDealOK() {
        return dealOK;
    }
}
