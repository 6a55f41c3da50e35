/*
 * Shows a vision-test chart whose rows of rotated E or C symbols, or picture icons, are drawn from
 * a row table and tested one symbol at a time. A remote peer drives it over a Wi-Fi or Bluetooth
 * Connection, and D-pad keys can answer too. Config packets are saved to the "config_info"
 * preferences and read back by loadConfig, which chooses the row table, the start row and the end
 * row. initRowView (landscape) or initPortView (portrait) then rebuilds the views, rowDirections
 * and the test picks, and places pointView on the symbol under test. checkAnswer routes each
 * answer into onRoundPassed or onWrongAnswer, which move currentRow and report it with 0x02
 * packets until a 0x03 result is sent.
 */
package com.elsania.visualchart;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import support.ui.display.DensityUtil;

import lib.visual.chart.ChartConfig;
import lib.visual.chart.ChartRow;
import lib.visual.chart.CommonUtil;
import lib.visual.chart.LightSeekBarListener;
import lib.visual.chart.Packet;
import lib.visual.chart.PortRefreshTask;
import lib.visual.chart.UiRefreshTask;
import lib.visual.chart.connection.BluetoothConnection;
import lib.visual.chart.connection.Connection;
import lib.visual.chart.connection.ConnectionListener;
import lib.visual.chart.connection.SocketReadListener;
import lib.visual.chart.connection.WifiConnection;
import lib.visual.chart.prefs.AppPrefs;

import com.elsania.visualchart.standalone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {

    public static final String TAG = MainActivity.class.getSimpleName();

    public LinearLayout rootLayout;
    public TextView distanceText;
    public ImageView pointView;
    public TextView ipText;
    public TextView connectStatusText;
    public TextView changeIconText;

    /**
     * Picture resources for visualType 2, indexed by the direction values 0..6 that
     * randomPicks(colCount, 7) produces; onCreate fills all seven slots.
     */
    public int[] iconIds = new int[7];


    /**
     * 0 and 1 select the two answer-checking scoring tables in computeNeedCorrectNum; 2 makes
     * every answer value only move the pointer through moveSelection.
     */
    public int pattern = 0;    // 2 为单步移动模式，其余按答案判定
    /**
     * Read by loadConfig: 0 selects ChartConfig.standardDistanceRows and the 5 m label, any other
     * value selects shortDistanceRows and the 2.5 m label.
     */
    public int distance;       // 0 5m  1 2.5m
    /**
     * The active row table, assigned by loadConfig; every index into it (currentRow, startRow,
     * endRow) refers to this list.
     */
    public List<ChartRow> rows;
    public int visualType;    //处理图像种类，0是E，1是C,2是图形
    /**
     * 客户端设置的开始行和结束行
     */
    public int startRow = 0;
    /**
     * Both bounds are stored with an offset by loadConfig (start_row + 5, end_row + 10), so they
     * index rows directly rather than the values the client sent.
     */
    public int endRow = 0;
    /**
     * 普通模式的 当前所在行
     */
    public int currentRow = 0;
    /**
     * 点的位置
     */
    public int currentCol = 0;


    /**
     * 需要检测的方向
     */
    public List<Integer> needTestValues = new ArrayList<>();
    /**
     * Parallel to needTestValues: entry k is the column of the k-th symbol to test and
     * needTestValues[k] its expected direction. In answer mode currentCol is the step k into these
     * lists, not a column; in single-step mode currentCol is the column itself.
     */
    public List<Integer> needIndexList;

    /**
     * Number of correct answers that pass the current row, set by computeNeedCorrectNum from
     * pattern, firstRound, moveForward and currentRow.
     */
    public int needCorrectNum = 0;
    /**
     * True while the test climbs toward endRow. onWrongAnswer clears it, and once it is false the
     * next passed row ends the test with sendResult.
     */
    public boolean moveForward = true;
    /**
     * One entry per answer given on the current row; cleared whenever the row changes, so its size
     * counts the attempts made on this row.
     */
    public List<Boolean> answers = new ArrayList<>();
    /**
     * Counts failed rounds at row 0; from the second one on, onWrongAnswer sends a 0x06 packet.
     */
    public int otherPopupCount = 0;
    /**
     * Stays true until the first wrong answer since the last restartRound, and switches
     * computeNeedCorrectNum to its first-round thresholds.
     */
    public boolean firstRound = true;


    public Connection connection;
    /**
     * 0 uses WifiConnection and any other value BluetoothConnection; it is loaded from the
     * "IS_WIFI_MODE" preference (default 1) and toggled by viewChangeConnect.
     */
    public int connectMode;

    public DisplayMetrics displayMetrics;
    public boolean isPortrait;
    /**
     * Set only when width:height:Build.FINGERPRINT equals one fixed string. It switches portrait
     * layout to windows of five rows and shifts indexes into rowDirections and rowOffsets.
     */
    public boolean isTestPad;

    /**
     * Decodes packets from the connection. The first byte gives the command, and 4-byte integers
     * follow, decoded by CommonUtil.bytesToInt. Layout changes are posted with runOnUiThread.
     */
    public SocketReadListener readCallback = new SocketReadListener() {
        @Override
        public void onRead(byte[] packet) {
            int commandType = 0;
            if (packet.length > 0) {
                commandType = CommonUtil.readCommandType(packet[0]);
            }
            Log.i(TAG, new StringBuilder().append("tt_bt onSocketRead-> ")
                    .append(Arrays.toString(packet)).toString());
            // Config command: needs at least 18 bytes, holding four ints at offsets 1, 5, 9 and 13
            // and a single visualType byte at 17. Shorter packets are ignored.
            if (commandType == 0x04) {
                if (packet.length > 17) {
                    byte[] patternBytes = {packet[1], packet[2], packet[3], packet[4]};
                    byte[] startRowBytes = {packet[5], packet[6], packet[7], packet[8]};
                    byte[] endRowBytes = {packet[9], packet[10], packet[11], packet[12]};
                    byte[] distanceBytes = {packet[13], packet[14], packet[15], packet[16]};
                    visualType = packet[17];
                    // This local hides the pattern field. The field only changes when
                    // refreshLayout runs loadConfig, which reads the value saved below.
                    int pattern = CommonUtil.bytesToInt(patternBytes);
                    int startRowInt = CommonUtil.bytesToInt(startRowBytes);
                    int endRowInt = CommonUtil.bytesToInt(endRowBytes);
                    int distanceInt = CommonUtil.bytesToInt(distanceBytes);
                    Log.i(TAG, "tt_bt onClientRead-> pattern: " + pattern + " ,startRow: "
                            + startRowInt + " ,endRow: " + endRowInt + " ,distance: " + distanceInt);
                    // Every value goes to preferences first because refreshLayout calls
                    // loadConfig, and that is the only place startRow, endRow, rows and distance
                    // are derived.
                    getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                            .edit().putInt("pattern", pattern).apply();
                    getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                            .edit().putInt("start_row", startRowInt).apply();
                    getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                            .edit().putInt("end_row", endRowInt).apply();
                    getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                            .edit().putInt("distance", distanceInt).apply();
                    getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                            .edit().putInt("visualType", visualType).apply();

                    refreshLayout();
                }
            } else if (commandType == 0x00) {
                if (packet.length < 5) {
                    return;
                }
                byte[] toIntBytes = new byte[4];
                toIntBytes[0] = packet[1];
                toIntBytes[1] = packet[2];
                toIntBytes[2] = packet[3];
                toIntBytes[3] = packet[4];
                //从下位机中过来的值
                int value = CommonUtil.bytesToInt(toIntBytes);
                if (pattern != 2) {
                    checkAnswer(value);
                } else {
                    moveSelection(value);
                }
            } else if (commandType == 0x01) {
                if (packet.length < 5) {
                    return;
                }
                byte[] toIntBytes = new byte[4];
                toIntBytes[0] = packet[1];
                toIntBytes[1] = packet[2];
                toIntBytes[2] = packet[3];
                toIntBytes[3] = packet[4];
                //移动表的时候，开始行发生变化
                int tempRow = CommonUtil.bytesToInt(toIntBytes);
                if (rows == null || tempRow < 0 || tempRow >= rows.size()) {
                    return;
                }
                currentRow = tempRow;
                currentCol = 0;
                answers.clear();
                moveForward = true;
                runOnUiThread(new UiRefreshTask(MainActivity.this));
            } else if (commandType == 0x05) {
                restartRound();
            } else if (commandType == 0x07) {
                if (packet.length < 5) {
                    return;
                }
                byte[] toIntBytes = new byte[4];
                toIntBytes[0] = packet[1];
                toIntBytes[1] = packet[2];
                toIntBytes[2] = packet[3];
                toIntBytes[3] = packet[4];
                int padWidth = CommonUtil.bytesToInt(toIntBytes);
                if (padWidth == 0) {
                    setPadWidth();
                } else {
                    ChartConfig.padWidthRatio = (double) padWidth / displayMetrics.widthPixels;
                }
                refreshLayout();
                Log.i(TAG, "onClientRead :平板宽度-> " + padWidth);
            }
        }

        @Override
        public void onClose() {
        }
    };

    /**
     * Updates the header texts as the connection starts listening, connects or drops; it does not
     * touch test state.
     */
    public ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onServerListening() {
            // In Wi-Fi mode this shows the local address. The WifiManager int keeps the first
            // octet in its low byte, so 0x0100A8C0 is printed as 192.168.0.1. In Bluetooth mode it
            // shows the adapter name the peer must find.
            if (connectMode == 0) {
                if (CommonUtil.isWifiConnected(MainActivity.this)) {
                    String ipAddress = null;
                    try {
                        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                        int ip = wifiManager.getConnectionInfo().getIpAddress();
                        ipAddress = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) +
                                "." + (ip >> 24 & 0xFF);
                    } catch (Exception ex) {
                        ipAddress = " 获取IP出错鸟!!!!请保证是WIFI,或者请重新打开网络!\n" + ex.getMessage();
                    }
                    ipText.setText(new StringBuilder().append("网络:").append(ipAddress).toString());
                } else {
                    ipText.setText("无网络连接");
                }
            } else {
                ipText.setText(new StringBuilder().append("蓝牙:")
                        .append(BluetoothAdapter.getDefaultAdapter().getName()).toString());
            }
            Log.i(TAG, "tt_bt onServerListening-> ");
        }

        @Override
        public void onConnected() {
            connectStatusText.setText("已连接");
            // In portrait, connecting hides the connection header; tapping the title brings it
            // back.
            if (isPortrait) {
                findViewById(R.id.rl_head).setVisibility(View.GONE);
            }
        }

        @Override
        public void onDisconnected() {
            connectStatusText.setText("已断开");
        }
    };

    /**
     * The direction codes of each row built by the last initRowView or initPortView, in display
     * order. In portrait on the test pad's long window, index 0 is table row 4, which is why
     * callers use currentRow - 5 + 1.
     */
    public List<List<Integer>> rowDirections = new ArrayList<>();

    /**
     * Adds the fullscreen flag to the existing window attributes without clearing the others, then
     * lets the window extend past screen decorations.
     */
    public void enableFullScreen(Activity activity) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(attrs);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this flag is set the activity closes before any view or receiver exists; onDestroy
        // catches the unregister failure that follows.
        if (AppPrefs.getInstance().isFlagSet("IS_CHECK_ERROR")) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        iconIds[0] = R.mipmap.visual_apple;
        iconIds[1] = R.mipmap.visual_cup;
        iconIds[2] = R.mipmap.visual_duck;
        iconIds[3] = R.mipmap.visual_fish;
        iconIds[4] = R.mipmap.visual_flower;
        iconIds[5] = R.mipmap.visual_scissors;
        iconIds[6] = R.mipmap.visual_umbrella;
        // Order matters below: displayMetrics must exist before setPadWidth, the views must be
        // found before loadConfig writes distanceText, and isPortrait must be known before
        // loadConfig and the choice of init method.
        enableFullScreen(this);

        hideSystemUi(this);
        displayMetrics = CommonUtil.getDisplayMetrics(this);

        setPadWidth();

        rootLayout = findViewById(R.id.ll_root);
        distanceText = findViewById(R.id.tv_distance);
        pointView = findViewById(R.id.iv_point);
        ipText = findViewById(R.id.tv_ip);
        connectStatusText = findViewById(R.id.tv_connect_status);
        changeIconText = findViewById(R.id.tv_change_icon);
        // Toggles the pointer image between the arrow and the point, keeping the current choice in
        // the view tag ("0" arrow, "1" point). The layout is expected to give pointView a starting
        // tag.
        changeIconText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pointView.getTag().equals("0")) {
                    pointView.setImageResource(R.mipmap.point_stick);
                    pointView.setTag("1");
                } else {
                    pointView.setImageResource(R.mipmap.arrow_stick);
                    pointView.setTag("0");
                }
            }
        });
        ipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this,
                        new StringBuilder().append("本软件当前版本是 v")
                                .append(CommonUtil.getAppVersion(MainActivity.this)).toString(),
                        Toast.LENGTH_LONG).show();
            }
        });
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        isTestPad = (displayMetrics.widthPixels + ":" + displayMetrics.heightPixels + ":" + Build.FINGERPRINT)
                .equals("1080:1920:Android/rk3288/rk3288:5.1.1/LMY49F/root06121457:userdebug/test-keys");
        // loadConfig sends the start row here, but connection is still null, so sendPacket drops
        // that packet; the connection is created a few lines later.
        loadConfig();
        if (isPortrait) {
            initPortView();
            ((TextView) findViewById(R.id.tv_title)).setTextSize(40);
            ((TextView) findViewById(R.id.tv_distance)).setTextSize(20);
            ((TextView) findViewById(R.id.tv_standard)).setTextSize(20);
        } else {
            initRowView();
        }
        // The connection is created only after the chart is built, so incoming commands always
        // find rows and rowDirections filled.
        connectMode = AppPrefs.getInstance().prefs.getInt("IS_WIFI_MODE", 1);
        setupConnection();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered only on this path; a Bluetooth state change later retries the connection in
        // Bluetooth mode.
        registerReceiver(bluetoothStateReceiver, intentFilter);
        if (isPortrait) {
            findViewById(R.id.tv_title).setOnClickListener(view -> {
                View headView = findViewById(R.id.rl_head);
                headView.setVisibility(headView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });
            // The hint dialog shows once; the flag is cleared before it is shown.
            if (AppPrefs.getInstance().prefs.getBoolean("IS_FIRST_RUN", true)) {
                //设置成false
                AppPrefs.getInstance().prefs.edit().putBoolean("IS_FIRST_RUN", false).apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("如果需要显示切换连接方式,请点击标题");
                builder.setPositiveButton("确定", null);
                AlertDialog dialog = builder.create();
                dialog.setCancelable(true);
                dialog.show();
            }
            // Restores the header visibility that onDestroy saved on the last exit in portrait.
            if (AppPrefs.getInstance().isFlagSet("IS_NEED_SHOW_PORT_VIE")) {
                findViewById(R.id.rl_head).setVisibility(View.VISIBLE);
            }
        }
        SeekBar bar = findViewById(R.id.seekBar);
        // Brightness is restored from "SET_LIGHT" (default 255) and then kept by
        // LightSeekBarListener as the bar moves.
        int setBri = AppPrefs.getInstance().prefs.getInt("SET_LIGHT", 255);
        CommonUtil.setBrightness(this, setBri);
        bar.setProgress(setBri);
        bar.setOnSeekBarChangeListener(new LightSeekBarListener(this));
    }

    /**
     * Hides the navigation bar in immersive mode; the bar reappears on a user swipe and this is
     * not reapplied here.
     */
    public void hideSystemUi(Activity activity) {
        final int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            connection.close();
        }
        try {
            unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException ex) {
            // onCreate 提前结束时接收器未注册
        }
        // Saves whether the header is showing so the next onCreate in portrait can restore it.
        if (isPortrait) {
            View headView = findViewById(R.id.rl_head);
            AppPrefs.getInstance().prefs.edit().putBoolean("IS_NEED_SHOW_PORT_VIE",
                    headView.getVisibility() == View.VISIBLE).apply();
        }

    }

    /**
     * Whenever the adapter reports a state change while in Bluetooth mode and is enabled at that
     * moment, connect is called on the existing connection. This is how setupConnection's enable
     * request finishes.
     */
    public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    if (connectMode == 1) {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter.isEnabled()) {
                            connection.connect(readCallback, connectionListener);
                        }
                    }
                    Log.i(TAG, new StringBuilder().append("tt_bt onReceive-> 蓝牙状态改变 ")
                            .append(BluetoothAdapter.getDefaultAdapter().isEnabled()).toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replaces connection with a new one for connectMode. Callers close the old one first, as
     * viewChangeConnect does.
     */
    public final void setupConnection() {
        if (connectMode == 0) {
            connection = new WifiConnection();
            connection.connect(readCallback, connectionListener);
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            connection = new BluetoothConnection();
            if (adapter.isEnabled()) {
                connection.connect(readCallback, connectionListener);
            } else {
                if (!adapter.isEnabled()) {
                    // adapter.enable() returns at once; on success the receiver connects once the
                    // adapter reports it is on. When enable() refuses, the system enable dialog is
                    // shown with request code 11.
                    if (!adapter.enable()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 11);
                    }
                }
            }
        }
    }

    /**
     * 横屏-> 普通模式
     */
    public final void initRowView() {
        // Landscape only: shows the current row alone, or with its neighbours when the row's
        // lineCount is above 1, and chooses the test symbols or centres the pointer.
        if (isPortrait) {
            return;
        }
        rowDirections.clear();
        rootLayout.removeAllViews();
        ChartRow mainRow = rows.get(currentRow);
        Log.i(TAG, new StringBuilder().append("tt_bt initView-> ").append(currentRow).toString());
        for (int i = 0; i < mainRow.lineCount; i++) {
            ChartRow row;
            if (mainRow.lineCount > 1) {
                if (currentRow < rows.size() - 1) {
                    if (i == 0) {
                        row = rows.get(currentRow - 1);
                    } else if (i == 1) {
                        row = rows.get(currentRow);
                    } else {
                        row = rows.get(currentRow + 1);
                    }
                } else {
                    if (i == 0) {
                        row = rows.get(currentRow - 2);
                    } else if (i == 1) {
                        row = rows.get(currentRow - 1);
                    } else {
                        row = rows.get(currentRow);
                    }
                }
            } else {
                row = mainRow;
            }
            // Row sizes in the table are divided by the screen density before use as view sizes.
            int iconHeightInt = (int) Math.round((row.iconSize / DensityUtil.getDensity(this)));
            //添加一行
            View layoutView = View.inflate(this, R.layout.visual_chart_row, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first line gets no top margin. A line whose icon is no taller than min has its
            // margin reduced by half the gap to min, and by half the previous row's gap if that
            // row is short as well. For example margin 30, min 35, icon 25 and previous 20 give 30
            // - 7 - 5 = 18.
            if (rootLayout.getChildCount() > 0) {
                int margin = (int) Math.round((ChartConfig.lineSpacing / DensityUtil.getDensity(this)));
                int min = CommonUtil.dpToPx(this, 35);
                //首先判断是否高于标准
                if (iconHeightInt > min) {
                    params.setMargins(0, margin, 0, 0);
                } else {
                    //判断上一个行高
                    int preHeight = (int) Math.round((rows.get(rows.indexOf(row) - 1).iconSize / DensityUtil.getDensity(this)));
                    if (preHeight > min) {
                        params.setMargins(0, margin - ((min - iconHeightInt) / 2), 0, 0);
                    } else {
                        params.setMargins(0, margin - ((min - preHeight) / 2) - ((min - iconHeightInt) / 2), 0, 0);
                    }
                }
            }
            layoutView.setLayoutParams(params);
            rootLayout.addView(layoutView);
            LinearLayout container = layoutView.findViewById(R.id.ll_row);
            TextView decimalUi = layoutView.findViewById(R.id.tv_decimal);
            decimalUi.setText("" + row.decimal);
            TextView standardUi = layoutView.findViewById(R.id.tv_standard);
            standardUi.setText("" + row.standard);
            //设置旋转信息

            List<Integer> directions = buildDirectionList(row.columnCount);
            // A row gets new random directions on each rebuild, so the same table row shows a
            // different order after every initRowView.
            rowDirections.add(directions);
            if (pattern != 2) {
                // Compared by reference: only the table's current row entry gets test picks, while
                // neighbour lines are drawn and not tested.
                if (row == rows.get(currentRow)) {
                    needIndexList = randomIndexes(directions);
                    needTestValues.clear();
                    for (int x = 0; x < needIndexList.size(); x++) {
                        needTestValues.add(directions.get(needIndexList.get(x)));
                    }
                    computeNeedCorrectNum();
                    Log.e("初始化", "需要测试的方向集合" + needTestValues.toString());
                }
            } else {
                if (row == rows.get(currentRow)) {
                    centerPointIndex();
                }
            }
            Log.i(TAG, new StringBuilder().append("tt_bt initView-> 列数=").append(row.columnCount).toString());
            addRowIcons(row, iconHeightInt, container, directions);
        }

        // Must follow the loop, since it reads needIndexList or currentCol and rowDirections set
        // above.
        layoutPointForRow();
    }

    /**
     * Starts the single-step pointer in the middle column, taking the left one of the two middles:
     * 5 columns give index 2, 4 give index 1.
     */
    public final void centerPointIndex() {
        int colCount = rows.get(currentRow).columnCount;
        final int center = colCount / 2;
        int colIndex;
        if (colCount % 2 == 0) {
            colIndex = center - 1;
        } else {
            colIndex = center;
        }
        currentCol = colIndex;
    }


    /**
     * Portrait only: picks the test order for the current row from the directions already built,
     * then places the pointer and sets the pass threshold.
     */
    public final void setNeedTestRow() {
        if (!isPortrait) {
            return;
        }
        List<Integer> directions;
        // On the test pad's long window rowDirections starts at table row 4, so table row 7 maps
        // to index 3.
        if (isTestPad && !isShortLayout()) {
            directions = rowDirections.get(currentRow - 5 + 1);
        } else {
            directions = rowDirections.get(currentRow);
        }
        needIndexList = randomIndexes(directions);
        // 初始化 点的开始位置 和需要移动的随机点
        needTestValues.clear();
        for (int x = 0; x < needIndexList.size(); x++) {
            needTestValues.add(directions.get(needIndexList.get(x)));
        }
        Log.i(TAG, "tt_bt setNeedTestRow-> ");
        layoutPointForPort();
        computeNeedCorrectNum();
    }

    /**
     * Builds one direction code per column. Types 1 and 2 use randomPicks with 8 and 7 values. The
     * E type uses shuffled runs of 0..3, where each run of four contains every direction once and
     * never starts with the previous run's last value.
     */
    public final List<Integer> buildDirectionList(int colCount) {
        List<Integer> directions = null;
        if (visualType == 1) {
            directions = randomPicks(colCount, 8);
        } else if (visualType == 2) {
            directions = randomPicks(colCount, 7);
        } else {
            directions = new ArrayList<Integer>();
            int groupCount = colCount / 4;
            int left = colCount % 4;
            for (int group = 0; group < groupCount; group++) {
                int exclude = -1;
                if (directions.size() > 0) {
                    exclude = directions.get(directions.size() - 1);
                }
                directions.addAll(shuffleFour(exclude));
            }
            // The remainder takes the first left values of another shuffle, for example 6 columns
            // give one full run of four and then 2 more codes.
            if (left > 0) {
                List<Integer> tempList;
                if (directions.size() > 0) {
                    int exclude = directions.get(directions.size() - 1);
                    tempList = shuffleFour(exclude);
                } else {
                    tempList = shuffleFour(-1);
                }
                List<Integer> leftDirections = new ArrayList<>();
                for (int x = 0; x < left; x++) {
                    leftDirections.add(tempList.get(x));
                }
                directions.addAll(leftDirections);
            }
        }
        return directions;
    }


    /**
     * Rebuilds the chart on the UI thread from the saved config and starts the row fresh.
     * setNeedTestRow returns at once in landscape, where initRowView has already chosen the picks.
     */
    public final void refreshLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadConfig();
                currentCol = 0;
                answers.clear();
                moveForward = true;
                if (isPortrait) {
                    initPortView();
                } else {
                    initRowView();
                    setNeedTestRow();
                }
            }
        });
    }

    /**
     * Like refreshLayout but also resets firstRound and otherPopupCount, so the scoring thresholds
     * start over. initRowView returns at once in portrait, where initPortView does the work.
     */
    public final void restartRound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadConfig();
                currentCol = 0;
                answers.clear();
                moveForward = true;
                firstRound = true;
                otherPopupCount = 0;
                initRowView();
                if (isPortrait) {
                    initPortView();
                }
            }
        });
    }

    /**
     * Reads the five config values and derives the row state. Answer-checking mode 0 starts at row
     * 0, while the other modes start at startRow. For example start_row 2 and end_row 3 give
     * startRow 7 and endRow 13, and pattern 1 starts the test at row 7.
     */
    public final void loadConfig() {
        pattern = getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                .getInt("pattern", 0);
        int sRow = getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                .getInt("start_row", 0);
        int eRow = getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                .getInt("end_row", 0);
        distance = getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                .getInt("distance", 0);
        visualType = getApplicationContext().getSharedPreferences("config_info", MODE_PRIVATE)
                .getInt("visualType", 0);
        startRow = sRow + 5;
        if (pattern != 0) {
            currentRow = startRow;
        } else {
            currentRow = 0;
        }
        // Reports the starting row to the peer every time the config is loaded.
        sendCurrentRow(currentRow);
        endRow = eRow + 10;
        if (distance == 0) {
            rows = ChartConfig.standardDistanceRows;
            distanceText.setText("5米");
            if (isPortrait) {
                ((TextView) findViewById(R.id.tv_bottom_description)).setText("标准检查5米");
            }
        } else {
            rows = ChartConfig.shortDistanceRows;
            distanceText.setText("2.5米");
            if (isPortrait) {
                ((TextView) findViewById(R.id.tv_bottom_description)).setText("标准检查2.5米");
            }
        }
    }

    /**
     * 竖屏-> 普通模式
     */
    public final void initPortView() {
        // Portrait: builds every row of the table, or on the test pad a window of rows 0..4 when
        // currentRow is below 5 and rows 4..end otherwise, while recording rowOffsets for the
        // pointer.
        Log.i(TAG, "tt_bt initPortView-> ");
        rowOffsets.clear();
        rowDirections.clear();
        rootLayout.removeAllViews();
        int fromRow = 0;
        int toRow = rows.size();
        if (isTestPad && currentRow >= 5) {
            fromRow = 4;
        }
        if (isTestPad && currentRow < 5) {
            toRow = 5;
        }
        int beforeHeight = 0;
        for (int i = fromRow; i < toRow; i++) {
            ChartRow row = rows.get(i);
            //添加一行
            View layoutView = View.inflate(this, R.layout.visual_chart_row, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Default spacing between rows; the test pad uses the table's line spacing instead,
            // scaled by density like its icon sizes.
            int margin = 52;
            if (isTestPad) {
                margin = (int) Math.round((ChartConfig.lineSpacing / DensityUtil.getDensity(this)));
            }
            int iconHeightInt = row.portIconSize;
            if (isTestPad) {
                iconHeightInt = (int) Math.round((row.iconSize / DensityUtil.getDensity(this)));
            }
            int min = CommonUtil.dpToPx(this, 35);
            //首先判断是否高于标准
            if (iconHeightInt > min) {
                if (i == 0) {
                    params.setMargins(0, 0, 0, 0);
                } else {
                    params.setMargins(0, margin, 0, 0);
                }
            } else {
                //判断上一个行高
                int preHeight = 0;
                if (isTestPad) {
                    preHeight = (int) Math.round((rows.get(rows.indexOf(row) - 1).iconSize / DensityUtil.getDensity(this)));
                } else {
                    preHeight = rows.get(i - 1).portIconSize;
                }
                if (preHeight > min) {
                    params.setMargins(0, margin - ((min - iconHeightInt) / 2), 0, 0);
                } else {
                    params.setMargins(0, (int) Math.round(margin - (min - preHeight) / 2.0 - (min - iconHeightInt) / 2.0), 0, 0);
                }
            }
            layoutView.setLayoutParams(params);
            rootLayout.addView(layoutView);
            // rowOffsets keeps the bottom edge of each drawn row: icon heights 100 and 80 with
            // line spacing 20 give offsets 100 and 200. The pointer is placed just below that
            // edge.
            int lineHeight = (int) Math.round((ChartConfig.lineSpacing / DensityUtil.getDensity(this)));
            if (i == 0) {
                beforeHeight = iconHeightInt;
            } else {
                beforeHeight += lineHeight + iconHeightInt;
            }
            rowOffsets.add(beforeHeight);
            TextView decimalUi = layoutView.findViewById(R.id.tv_decimal);
            decimalUi.setText("" + row.decimal);
            TextView standardUi = layoutView.findViewById(R.id.tv_standard);
            standardUi.setText("" + row.standard);
            LinearLayout container = layoutView.findViewById(R.id.ll_row);
            if (isTestPad) {
                decimalUi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                standardUi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }
            List<Integer> directions = buildDirectionList(row.columnCount);
            rowDirections.add(directions);
            addRowIcons(row, iconHeightInt, container, directions);
        }
        // Runs after all rows exist, because setNeedTestRow and layoutPointForPort index
        // rowDirections and rowOffsets.
        if (pattern != 2) {
            setNeedTestRow();
        } else {
            centerPointIndex();
            layoutPointForPort();
        }
    }

    /**
     * True when the last portrait build produced exactly five rows, which on the test pad means
     * the window of rows 0..4.
     */
    public final boolean isShortLayout() {
        return rowDirections.size() == 5;
    }

    /**
     * Returns the order of columns to test. Types 1 and 2, and E rows with fewer than 4 columns,
     * use a plain shuffle of all indexes. Longer E rows repeat one shuffled order of the four
     * directions and pick, for each, a random column that holds it.
     */
    public final List<Integer> randomIndexes(List<Integer> source) {
        Random random = new Random();
        List<Integer> needList = new ArrayList<>();
        if (visualType == 1 || visualType == 2) {
            return shuffledIndexes(source.size());
        }
        if (source.size() < 4) {
            needList = shuffledIndexes(source.size());
        } else {
            List<Integer> temp = shuffleFour(-1);
            int chunk = 4;
            // Each later chunk takes left items when the column count is not a multiple of 4. For
            // 6 columns the first chunk gives 4 picks and the second 2, so 6 picks in all, and a
            // column can be picked more than once.
            int left = source.size() % chunk;
            for (int i = 0; i < source.size(); i += chunk) {
                int realChunk;
                if (i == 0 || left == 0) {
                    realChunk = chunk;
                } else {
                    realChunk = left;
                }
                for (int j = 0; j < realChunk; j++) {
                    List<Integer> indexList = new ArrayList<>();
                    for (int a = 0; a < source.size(); a++) {
                        if (source.get(a) == temp.get(j)) {
                            indexList.add(a);
                        }
                    }
                    Log.i("groupby  i=" + i, new StringBuilder().append("indexList").append(indexList.toString()).toString());
                    // Each of 0..3 is present because buildDirectionList puts a full run of four
                    // in every E row with at least 4 columns, so indexList is never empty here.
                    needList.add(indexList.get(random.nextInt(indexList.size())));
                    Log.i("groupby  i=" + i, new StringBuilder().append("needList").append(needList.toString()).toString());
                }
            }
        }
        Log.e("初始化", new StringBuilder().append("需要测试的索引集合").append(needList.toString()).toString());
        return needList;
    }

    /**
     * Bottom edge of each row drawn by initPortView, in build order, used as the pointer's top
     * position.
     */
    public List<Integer> rowOffsets = new ArrayList<>();

    /**
     * 竖屏模式下 point 的坐标设置
     */
    public final void layoutPointForPort() {
        Log.i(TAG, new StringBuilder().append("tt_bt initPortPoint-> ").append(currentRow).toString());
        //设置 point 的位置
        RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
        // Columns share the screen width minus a 45 dp left and 50 dp right band. For example 795
        // px of content and 5 columns give itemWidth 159, so column 2 sits at 45 dp + 79 + 318.
        int standardMargin = CommonUtil.dpToPx(this, 45 + 50);
        int contentWidth = displayMetrics.widthPixels - standardMargin;
        int itemWidth = contentWidth / (rows.get(currentRow).columnCount);
        int leftMargin = 0;
        if (pattern != 2) {
            // In answer mode currentCol is a step, so the column comes from needIndexList.
            leftMargin = CommonUtil.dpToPx(this, 45) + itemWidth / 2 + itemWidth * needIndexList.get(currentCol);
        } else {
            leftMargin = CommonUtil.dpToPx(this, 45) + itemWidth / 2 + itemWidth * currentCol;
            if (isTestPad && !isShortLayout()) {
                // In single-step mode every pointer move also tells the peer the column and the
                // row's direction codes.
                sendPattern(currentCol, rowDirections.get(currentRow - 5 + 1));
            } else {
                sendPattern(currentCol, rowDirections.get(currentRow));
            }
            Log.i(TAG, new StringBuilder().append("tt_bt initPointLocation-> ").append(rowDirections.toString()).append("  :  ").append(needTestValues.toString()).toString());
        }
        if (isTestPad && !isShortLayout()) {
            // The + 10 sets the pointer 10 px below the row's bottom edge; the test pad's long
            // window shifts the index as in setNeedTestRow.
            pParams.setMargins(leftMargin, rowOffsets.get(currentRow - 5 + 1) + 10, 0, 0);
        } else {
            pParams.setMargins(leftMargin, rowOffsets.get(currentRow) + 10, 0, 0);
        }
        pointView.setLayoutParams(pParams);
    }

    /**
     * 横屏-> 普通模式 或者 单步模式
     */
    public final void layoutPointForRow() {
        // Portrait screens are routed to layoutPointForPort, so callers like moveSelection need
        // not check the orientation.
        if (isPortrait) {
            layoutPointForPort();
            return;
        }
        //设置 point 的位置
        RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams) pointView.getLayoutParams();
        ChartRow mainRow = rows.get(currentRow);
        int standardHeight = displayMetrics.heightPixels - CommonUtil.dpToPx(this, 0);
        Log.i(TAG, "tt_bt initPointLocation-> " + standardHeight);
        int standardWidth = displayMetrics.widthPixels - CommonUtil.dpToPx(this, 140);
        int iconHeight = standardHeight / mainRow.lineCount;
        int iconWidth = standardWidth / (mainRow.columnCount);

        int iconHeightInt = (int) Math.round((mainRow.iconSize / DensityUtil.getDensity(this)));
        int preRow = 0;
        if (currentRow > 0) {
            preRow = currentRow - 1;
        } else {
            preRow = 0;
        }
        int preHeightInt = (int) Math.round((rows.get(preRow).iconSize / DensityUtil.getDensity(this)));
        // lineNum is the displayed line holding the current row, matching initRowView: 0 for one
        // line, 1 in the middle, and 2 only when three lines show the table's last row.
        int lineNum;
        if (mainRow.lineCount == 1) {
            lineNum = 0;
        } else if (mainRow.lineCount == 2 || (mainRow.lineCount == 3 && currentRow < rows.size() - 1)) {
            lineNum = 1;
        } else {
            lineNum = 2;
        }
        int lineHeightInt = (int) Math.round((ChartConfig.lineSpacing / DensityUtil.getDensity(this)));
        int standardH = iconHeightInt;
        if (mainRow.lineCount > 1) {
            standardH = preHeightInt;
        }
        // All lines are taken to be standardH tall and the block is centred vertically. For
        // example height 1080, standardH 100, three lines, spacing 40 and lineNum 1 give rowHeight
        // 240, free space 700 and topY 240 + 350 + 20 = 610.
        int rowHeight = standardH * (lineNum + 1) + lineHeightInt * lineNum;
        int emptyHeight = displayMetrics.heightPixels - standardH * mainRow.lineCount - lineHeightInt * (mainRow.lineCount - 1);
        int defaultLeft = CommonUtil.dpToPx(this, 70) + iconWidth / 2;
        int emptyPadding = emptyHeight / 2;
        int iconBgPadding = 20;
        int leftX = 0;
        int topY = rowHeight + emptyPadding + iconBgPadding;
        if (pattern != 2) {
            leftX = defaultLeft + iconWidth * needIndexList.get(currentCol);
        } else {
            leftX = defaultLeft + iconWidth * currentCol;
            // rowDirections holds the displayed lines in order, so lineNum picks the current row's
            // directions here.
            sendPattern(currentCol, rowDirections.get(lineNum));
            Log.i(TAG, new StringBuilder().append("tt_bt initPointLocation-> ").append(rowDirections.toString()).append("  :  ").append(needTestValues.toString()).toString());
        }
        pParams.setMargins(leftX, topY, 0, 0);
        pointView.setLayoutParams(pParams);
    }

    /**
     * Sends 0x08, the column as one byte, then one byte per direction code, for example column 2
     * of [1,3,0] gives 08 02 01 03 00. Nothing is sent without a connection.
     */
    public final void sendPattern(int colIndex, List<Integer> iconDirections) {
        byte[] patternInfo = new byte[iconDirections.size() + 2];
        patternInfo[0] = (byte) 0x08;
        patternInfo[1] = (byte) colIndex;
        for (int i = 0; i < iconDirections.size(); i++) {
            patternInfo[i + 2] = iconDirections.get(i).byteValue();
        }
        Packet packet = new Packet(patternInfo);
        if (connection != null) {
            connection.send(packet);
        }
    }


    /**
     * @param direction 当前的方向
     */
    public final void moveSelection(int direction) {
        // Codes 1 and 2 step right and codes 3 and 6 step left; any other code is ignored. Moves
        // stop at the first and last column without wrapping.
        if (direction == 1 || direction == 2) {
            if ((currentCol + 1) < rows.get(currentRow).columnCount) {
                currentCol++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutPointForRow();
                    }
                });
            }
        } else if (direction == 3 || direction == 6) {
            if (currentCol - 1 > -1) {
                currentCol--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutPointForRow();
                    }
                });
            }
        }
    }

    /**
     * 在pattern=0和pattern=1的情况下，绑定检查答案的事件；pattern=2 时（如遥控器方向键）只移动选中位置
     */
    public final void checkAnswer(int direction) {
        // Scores one answer against the expected direction for step currentCol and decides whether
        // the row is still open, failed or passed.
        if (pattern == 2) {
            moveSelection(direction);
            return;
        }
        if (direction == needTestValues.get(currentCol)) {
            answers.add(true);
        } else {
            answers.add(false);
        }
        Log.e("execute", new StringBuilder().append("defaultRow:").append(currentRow).append("answers:").append(answers.toString()).toString());
        int currentCorrectNum = 0;
        int currentWrongNum = 0;
        for (int a = 0; a < answers.size(); a++) {
            if (answers.get(a)) {
                currentCorrectNum++;
            } else {
                currentWrongNum++;
            }
        }
        // The first wrong answer leaves the first round for good and recomputes the threshold. For
        // example, with pattern 0, row 5 needs 2 correct; two wrong answers make wrongs exceed 2 -
        // 1, so the row fails.
        if (currentWrongNum > 0) {
            firstRound = false;
            computeNeedCorrectNum();
        }
        Log.e("execute", new StringBuilder().append("needCorrectNum：").append(needCorrectNum).append("currentCorrectNum：").append(currentCorrectNum).toString());
        // While columns remain, the row fails once wrong answers reach the threshold and passes as
        // soon as correct answers equal it. After the last column it passes only on an exact
        // match.
        if (answers.size() < rows.get(currentRow).columnCount) {
            if (currentCorrectNum < needCorrectNum) {
                if (currentWrongNum > (needCorrectNum - 1)) {
                    //当前轮 错误超过要求
                    onWrongAnswer();
                } else {
                    //还可以继续测试
                    currentCol = currentCol + 1;
                    // Advances the step and redraws the pointer through PortRefreshTask; answers
                    // still comes from the same row.
                    runOnUiThread(new PortRefreshTask(this));
                }
            } else if (currentCorrectNum == needCorrectNum) {
                //当前轮 正确满足要求
                onRoundPassed();
            }
        } else {
            if (currentCorrectNum < needCorrectNum) {
                //当前轮 正确小于要求
                onWrongAnswer();
            } else if (currentCorrectNum == needCorrectNum) {
                //当前轮 正确满足要求
                onRoundPassed();
            }
        }
    }

    /**
     * Sets the pass threshold from pattern and row. Pattern 0 first round: 1 below row 10, else 4;
     * later: 1 for rows 0-2, 2 for 3-6, 3 for 7-9, 4 from 10. Pattern 1 first round: 1 below row
     * 10, else 2; later it is 1 or 2 while moving forward and 1 when moving back. Other patterns
     * keep the old value.
     */
    public final void computeNeedCorrectNum() {
        if (pattern == 0) {
            if (firstRound) {
                if (currentRow < 10) {
                    needCorrectNum = 1;
                } else {
                    needCorrectNum = 4;
                }
            } else {
                if (currentRow == 0) {
                    needCorrectNum = 1;
                } else if (currentRow > 0 && currentRow < 3) {
                    needCorrectNum = 1;
                } else if (currentRow > 2 && currentRow < 7) {
                    needCorrectNum = 2;
                } else if (currentRow > 6 && currentRow < 10) {
                    needCorrectNum = 3;
                } else if (currentRow > 9) {
                    needCorrectNum = 4;
                }
            }
        } else if (pattern == 1) {
            if (firstRound) {
                if (currentRow < 10) {
                    needCorrectNum = 1;
                } else {
                    needCorrectNum = 2;
                }
            } else {
                if (moveForward) {
                    if (currentRow < 3) {
                        needCorrectNum = 1;
                    } else {
                        needCorrectNum = 2;
                    }
                } else {
                    needCorrectNum = 1;
                }
            }
        }
        Log.e("execute", new StringBuilder().append("needCorrectNum：").append(needCorrectNum).append("currentCorrectNum：").append(0).toString());
    }

    /**
     * 检测一轮完成
     */
    public final void onRoundPassed() {
        // Reaching endRow while climbing ends the climb. For example with endRow 13, passing row
        // 13 sends the result for row 13 instead of moving on.
        if (moveForward) {
            if (currentRow < endRow) {
                moveForward = true;
            } else {
                moveForward = false;
            }
        }
        if (moveForward) {
            if (currentRow < rows.size() - 1) {
                currentRow = currentRow + 1;
                currentCol = 0;
                answers.clear();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On the test pad refreshRows rebuilds only when the row leaves the shown
                        // five-row window; elsewhere the landscape view and the portrait picks are
                        // rebuilt.
                        if (isTestPad) {
                            refreshRows(MainActivity.this);
                        } else {
                            initRowView();
                            setNeedTestRow();
                        }
                    }
                });
                // Sent right away, while the UI rebuild above is only queued.
                sendCurrentRow(currentRow);
            } else {
                Log.e("execute", new StringBuilder().append("检测结果为：").append(rows.get(currentRow).standard).toString());
                sendResult(currentRow);
            }
        } else {
            Log.e("execute", new StringBuilder().append("检测结果为：").append(rows.get(currentRow).standard).toString());
            sendResult(currentRow);
        }

    }

    /**
     * Steps one row back and marks the test as moving backward. At row 0 it stays put and counts
     * the failure, and the second and later failures there send the 0x06 command.
     */
    public final void onWrongAnswer() {
        if (currentRow > 0) {
            currentRow = currentRow - 1;
            currentCol = 0;
            answers.clear();
            moveForward = false;
        } else {
            currentRow = 0;
            currentCol = 0;
            answers.clear();
            otherPopupCount++;
            if (otherPopupCount > 1) {
                byte[] codes = {(byte) 0x06};
                Packet wrongCountPacket = new Packet(codes);
                sendPacket(wrongCountPacket);
                Log.v("socket", new StringBuilder().append("send 0x06 手机端显示其他选项弹窗 : ").append(CommonUtil.toHex(codes)).toString());
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTestPad) {
                    refreshRows(MainActivity.this);
                } else {
                    initRowView();
                    setNeedTestRow();
                }
            }
        });
        sendCurrentRow(currentRow);
    }


    /**
     * 手机端 控制的当前显示的行位置
     */
    public final void sendCurrentRow(int row) {
        // Packet layout: 0x02 followed by the row from CommonUtil.intToBytes. The 4-byte decoding
        // on the receiving side uses the matching bytesToInt.
        byte[] commandType = new byte[]{(byte) 0x02};
        byte[] rowBytes = CommonUtil.intToBytes(row);
        byte[] data = CommonUtil.concat(commandType, rowBytes);
        Packet resultPacket = new Packet(data);
        sendPacket(resultPacket);
        Log.v("socket", new StringBuilder().append("send 0x02 控制手机端的当前选中行数 : ").append(CommonUtil.toHex(data)).toString());
    }

    /**
     * Packet layout: 0x03 plus the final row index, the same form as sendCurrentRow.
     */
    public final void sendResult(int row) {
        byte[] commandType = new byte[]{(byte) 0x03};
        byte[] rowBytes = CommonUtil.intToBytes(row);
        byte[] data = CommonUtil.concat(commandType, rowBytes);
        Packet resultPacket = new Packet(data);
        sendPacket(resultPacket);
        Log.v("socket", new StringBuilder().append("send 0x03 通知手机端结果 : ").append(CommonUtil.toHex(data)).toString());
    }


    public final void sendPacket(Packet packet) {
        if (connection != null) {
            connection.send(packet);
        }
    }

    /**
     * 随机选择 pickCount 个 0..choiceCount-1 中的值, 允许 重复，但是不能连续选择同一个
     */
    public static List<Integer> randomPicks(int pickCount, int choiceCount) {
        List<Integer> selectedList = new ArrayList<>();
        List<Integer> cacheList = new ArrayList<>();
        Random random = new Random();

        for (int i = 0; i < pickCount; i++) {
            for (int j = 0; j < choiceCount; j++) {
                if (selectedList.size() == 0) {
                    cacheList.add(j);
                    continue;
                }
                if (j == selectedList.get(selectedList.size() - 1)) {
                    continue;
                }
                int sameNum = 0;
                for (int x = 0; x < selectedList.size(); x++) {
                    if (selectedList.get(x) == j) {
                        sameNum++;
                    }
                }
                if (sameNum == 2) {
                    continue;
                }
                cacheList.add(j);
            }
            selectedList.add(cacheList.get(random.nextInt(cacheList.size())));
            cacheList.clear();
        }
        return selectedList;
    }

    /**
     * 随机打乱 0..count-1 的索引顺序
     */
    public final List<Integer> shuffledIndexes(int count) {
        Random random = new Random();
        List<Integer> selectedList = new ArrayList<>();
        List<Integer> cacheList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            cacheList.add(i);
        }
        for (int i = 0; i < count; i++) {
            int randomIndex = random.nextInt(cacheList.size());
            int index = cacheList.get(randomIndex);
            selectedList.add(index);
            cacheList.remove(randomIndex);
        }
        Log.e("初始化", new StringBuilder().append("需要测试的索引集合").append(selectedList.toString()).toString());
        return selectedList;
    }

    /**
     * Returns a random order of 0..3. If the first value equals exclude, it swaps with the second,
     * which always differs, so a run never starts with the value that ended the previous run.
     * Passing -1 leaves the order untouched.
     */
    public final List<Integer> shuffleFour(int exclude) {
        List<Integer> remaining = new ArrayList<>();
        remaining.add(0);
        remaining.add(1);
        remaining.add(2);
        remaining.add(3);

        Random random = new Random();
        List<Integer> results = new ArrayList<Integer>();
        for (int j = 0; j < 4; j++) {
            int randomIndex = random.nextInt(remaining.size());
            results.add(remaining.get(randomIndex));
            remaining.remove(randomIndex);
        }
        if (results.get(0) == exclude) {
            int tempValue = results.get(0);
            results.set(0, results.get(1));
            results.set(1, tempValue);
        }
        Log.i("four", results.toString());
        return results;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            checkAnswer(0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            checkAnswer(1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            checkAnswer(2);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            checkAnswer(3);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            checkAnswer(4);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Closes the current link, switches between Wi-Fi (0) and Bluetooth (1), reconnects and saves
     * the choice for the next start.
     */
    public void viewChangeConnect(View source) {
        if (connection != null) {
            connection.close();
        }
        connectMode = connectMode == 0 ? 1 : 0;
        setupConnection();
        if (connectMode == 0) {
            Toast.makeText(MainActivity.this, "切换为wifi模式", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.this, "切换为蓝牙模式", Toast.LENGTH_LONG).show();
        }
        AppPrefs.getInstance().prefs.edit().putInt("IS_WIFI_MODE", connectMode).apply();
    }

    /**
     * Sets the shared pad width ratio from ChartConfig.padWidthTable, trying
     * width:height:fingerprint first, then width:height:model, then a fixed fallback ratio.
     * displayMetrics must be set first.
     */
    public final void setPadWidth() {
        final String fingerprintKey = displayMetrics.widthPixels
                + ":" + displayMetrics.heightPixels + ":" + Build.FINGERPRINT;
        Log.i(TAG, "setPadWidth :-> " + fingerprintKey);
        if (ChartConfig.padWidthTable.get(fingerprintKey) != null) {
            ChartConfig.padWidthRatio = ChartConfig.padWidthTable.get(fingerprintKey);
        } else {
            final String modelKey = displayMetrics.widthPixels
                    + ":" + displayMetrics.heightPixels + ":" + Build.MODEL;
            if (ChartConfig.padWidthTable.get(modelKey) != null) {
                ChartConfig.padWidthRatio = ChartConfig.padWidthTable.get(modelKey);
            } else {
                ChartConfig.padWidthRatio = 0.1789;
                Log.i(TAG, "setPadWidth2 :-> " + modelKey + "  ->" + ChartConfig.padWidthRatio);
            }
        }
    }

    /**
     * Each symbol gets an equal-weight cell (width 0, weight 1), so the row's width splits evenly
     * across columns, and a square icon of iconHeight is centred inside it.
     */
    public final void addRowIcons(ChartRow row, int iconHeight, LinearLayout container, List<Integer> directions) {
        for (int icon = 0; icon < row.columnCount; icon++) {
            RelativeLayout iconLayout = new RelativeLayout(this);
            ImageView iconUi = new ImageView(this);
            if (visualType == 0) {
                iconUi.setImageResource(R.mipmap.visual_icon);
            } else if (visualType == 1) {
                iconUi.setImageResource(R.drawable.visual_icon_c);
            } else if (visualType == 2) {
                iconUi.setImageResource(iconIds[directions.get(icon)]);
            }
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconHeight, iconHeight);
            iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            iconUi.setLayoutParams(iconParams);
            iconUi.setScaleType(ImageView.ScaleType.FIT_XY);
            // E symbols turn 90 degrees per direction code and C symbols 45 degrees; picture icons
            // are not rotated because their code picks the image instead.
            if (visualType == 0) {
                iconUi.setRotation(directions.get(icon) * 90);
            } else if (visualType == 1) {
                iconUi.setRotation(directions.get(icon) * 45);
            }
            iconLayout.addView(iconUi);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            iconLp.weight = 1;
            iconLayout.setLayoutParams(iconLp);
            container.addView(iconLayout);
        }
    }

    /**
     * On the test pad, reuses the built five-row window while it still covers currentRow (rows
     * 0..4 below 5, the long window from 5 on) and only refreshes the picks. Otherwise it rebuilds
     * with initPortView, which chooses the window again.
     */
    public static void refreshRows(MainActivity activity) {
        if (activity.currentRow < 5 && activity.isShortLayout()) {
            activity.setNeedTestRow();
        } else if (activity.currentRow >= 5 && !activity.isShortLayout()) {
            activity.setNeedTestRow();
        } else {
            activity.initPortView();
        }
    }

    /**
     * Static entry for placing the pointer again from outside the activity, through
     * layoutPointForRow's orientation check.
     */
    public static void relayoutPoint(MainActivity activity) {
        activity.layoutPointForRow();
    }

    /**
     * Static entry for re-reading config; like loadConfig, it also sends the current row to the
     * peer.
     */
    public static void reloadConfig(MainActivity mainActivity) {
        mainActivity.loadConfig();
    }
}
