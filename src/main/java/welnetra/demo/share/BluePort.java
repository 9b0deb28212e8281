/*
 * Provides a base activity that prepares Bluetooth and handles discovery and pairing for
 * subclasses. onCreate hides the system bars and then init loads preferences, registers one
 * receiver for five Bluetooth broadcasts, asks for the record-audio permission and gets the
 * default adapter. openBlue either asks the user to enable Bluetooth, with the answer arriving in
 * onActivityResult, or loads the paired devices and the local address straight away. The receiver
 * keeps scanStatus and devices up to date during a scan and calls listen.pairSuccess when a bond
 * completes, and onDestroy unregisters it.
 */
package welnetra.demo.share;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welnetra.demo.share.Blue.listened;
import welnetra.demo.share.method.Permission;
import welnetra.demo.share.store.DeviceInfo;
import welnetra.demo.share.store.SharePreferences;

public abstract class BluePort extends AppCompatActivity {
    private final static String TAG = "BluePort";

    /**
     * Null until the first scan is requested; false from discovery() or the start broadcast
     * onward, and true once the finished broadcast arrives.
     */
    public Boolean scanStatus = null;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    public final int REQUEST_ENABLE_BT = 1;
    /**
     * Filled by ACTION_FOUND broadcasts with devices that report a name, and cleared at the start
     * of every discovery().
     */
    public List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * getPairedDevice sets this to null, not to an empty list, when nothing is bonded.
     */
    public List<BluetoothDevice> hasPairedDevices = new ArrayList<>();
    /**
     * Set true only once the adapter is known to be enabled, either already on in openBlue or
     * turned on through the prompt.
     */
    public Boolean isOpen = false;
    /**
     * The default does nothing, so a subclass must replace it to react when the receiver sees
     * BOND_BONDED.
     */
    public listened listen = new listened() {
        @Override
        public void pairSuccess() {
        }
    };
    /**
     * Filled from getBluetoothAddress after Bluetooth is on, and it stays null if that lookup
     * fails.
     */
    public String MAC;
    private SharePreferences sharedPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        hideBottomUIMenu();
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        sharedPreferences = SharePreferences.getInstance(this);
        // The receiver is registered here and unregistered in onDestroy, so each activity instance
        // registers it once.
        registBroadCast();
//        申请录音权限
        Permission.applyPermission(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
        });

        // Null on devices without Bluetooth hardware; isSupportBlue and openBlue check this before
        // using the adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        initMethod();
    }

    private void initMethod() {
        openBlue();
    }

    public String getBluetoothAddress() {
        String res = sharedPreferences.getValue(DeviceInfo.DEV_ID);
        // A stored value other than RESULT_DEF is taken as a cached address and returned without
        // touching the adapter.
        if (!res.equals(DeviceInfo.RESULT_DEF)) {
            return res;
        }
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Reads the adapter's hidden service field through reflection, then calls its
            // getAddress method to get the local address.
            Field field = bluetoothAdapter.getClass().getDeclaredField("mService");
            // 参数值为true，禁用访问控制检查
            field.setAccessible(true);
            Object bluetoothManagerService = field.get(bluetoothAdapter);
            if (bluetoothManagerService == null) {
                // Returns null with nothing cached when the service is not yet bound, so a later
                // call tries again.
                return null;
            }
            Method method = bluetoothManagerService.getClass().getMethod("getAddress");
            Object obj = method.invoke(bluetoothManagerService);
            if (obj instanceof String) {
                String macAddress = (String) obj;
                // Caching the address means later calls return it from preferences without using
                // reflection.
                sharedPreferences.storeString(DeviceInfo.DEV_ID, macAddress);
                return macAddress;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Reached when the call gives a non-String result or any step throws, and nothing is
        // stored in that case.
        return null;
    }

    public boolean isSupportBlue() {
//        判断是否支持蓝牙
        return bluetoothAdapter != null;
    }

    public void openBlue() {
        if (!isSupportBlue()) {
            Toast.makeText(this, "设备不支持蓝牙", Toast.LENGTH_LONG).show();
        } else {
            // Bluetooth is off, so the rest of the setup waits for the prompt's answer in
            // onActivityResult.
            if (!bluetoothAdapter.isEnabled()) {
                //请求将蓝牙打开
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
//                结果在onActivityResult中处理
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            } else {
                // The adapter is already on, so the paired list and the address are loaded now.
                hasPairedDevices = getPairedDevice();
                isOpen = true;
                MAC = getBluetoothAddress();
            }
        }
    }

    //获取已经配对的设备
    public List<BluetoothDevice> getPairedDevice() {
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        // An empty bonded set comes back as null, and callers must check for that.
        if (devices.size() == 0) {
            Log.d(TAG, "尚未配对过设备");
            return null;
        } else {
            List<BluetoothDevice> hasPairedDevices = new ArrayList<>();
            for (BluetoothDevice device : devices) {
                hasPairedDevices.add(device);
                Log.d(TAG, "device.getName:" + device.getName());
            }
            return hasPairedDevices;
        }
    }

    //取消扫描
    public void cancelDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    //发现设备
    public void discovery() {
        // The flag and the list are reset before the start broadcast arrives, so results from an
        // earlier scan are not mixed in.
        scanStatus = false;
        devices.clear();

        // Any scan in progress is cancelled first so that discovery begins fresh; results come
        // back only through the receiver.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //取消扫描
                cancelDiscovery();
                bluetoothAdapter.startDiscovery();
            }
        }).start();
    }

    //用户选择目标设备
    public void pariTargetDevice(final BluetoothDevice device) {
        cancelDiscovery();
        // A device that is already bonded only gets a toast, and no new bond is requested.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            //已经配对
            showToast("已经成功配对");
        } else {
            //还没有
            try {
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                // createBond is called through reflection; true means bonding has begun, and the
                // outcome is reported later by ACTION_BOND_STATE_CHANGED.
                Boolean result = (Boolean) createBondMethod.invoke(device);
                Log.d(TAG, "" + result + "result");
                if (result != null) {
                    if (result) {
                        showToast("正在配对");
                    }
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }

    public void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    private void registBroadCast() {
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        IntentFilter filter5 = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);

        // A single receiver handles all five actions; pairing-request broadcasts are received but
        // have no case, so they are ignored.
        registerReceiver(mFindBlueToothReceiver, filter1);
        registerReceiver(mFindBlueToothReceiver, filter2);
        registerReceiver(mFindBlueToothReceiver, filter3);
        registerReceiver(mFindBlueToothReceiver, filter4);
        registerReceiver(mFindBlueToothReceiver, filter5);
    }

    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The discovery start and finish broadcasts carry no device, so this may be null.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (action != null) {
                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        scanStatus = false;
                        Log.d(TAG, "开始扫描...");
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        scanStatus = true;
                        Log.d(TAG, "结束扫描...");
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        // Devices that report no name are skipped, and so are events without
                        // extras, because the RSSI is read from the extras.
                        if (device != null && device.getName() != null && intent.getExtras() != null) {
                            Log.d(TAG, "发现设备..." + device.getName() + "," + device.getAddress() + "," + intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));
                            devices.add(device);
                        }
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        Log.d(TAG, "设备绑定状态改变...");
                        // A missing state gives -1, which matches no case, so that event is only
                        // logged.
                        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                        switch (state) {
                            case BluetoothDevice.BOND_NONE:
                                Log.d(TAG, "BOND_NONE 删除配对");
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Log.d(TAG, "BOND_BONDING 正在配对");
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Log.d(TAG, "BOND_BONDED 配对成功");
                                // BOND_BONDED is the only state that reaches the listener;
                                // BOND_NONE and BOND_BONDING are only logged.
                                listen.pairSuccess();
                                break;


                        }
                        break;
                }
            }

        }
    };

    protected void hideBottomUIMenu() {
//隐藏虚拟按键，并且全屏
        View decorView = getWindow().getDecorView();
        // Hides the navigation and status bars; the sticky immersive flag lets a swipe show them
        // briefly before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request is handled here, and other request codes pass through
        // to the superclass alone.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    showToast("已开启");
                    isOpen = true;
                    MAC = getBluetoothAddress();
                } else {
                    showToast("蓝牙暂未开启， 请重试");
                }
                // Runs openBlue again: after a successful enable it loads the paired devices, and
                // after a refusal the adapter is still off, so the enable prompt appears again.
                initMethod();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done in init, so no receiver is left behind after the activity
        // ends.
        unregisterReceiver(mFindBlueToothReceiver);
    }
}
