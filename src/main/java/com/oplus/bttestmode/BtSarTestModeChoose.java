/*
 * Lets the user pick a Bluetooth TX mode with a radio group and a SAR test type with one of three
 * buttons, then starts BtSarTest with both choices as int extras. The radio listener only stores
 * the TX mode, and each button press sets the test mode and launches the activity. If the radio
 * group is never touched, the default TX mode 0 is sent.
 */
package com.oplus.bttestmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class BtSarTestModeChoose extends Activity implements View.OnClickListener {
    /**
     * Extra keys under which onClick puts the test mode and the TX mode.
     */
    public static final String BT_SAR_TEST_MODE = "BtSarTestMode";
    public static final String BT_TX_MODE = "BtTxMode";
    /**
     * Values sent under BT_SAR_TEST_MODE, one for each button.
     */
    public static final int BR_EDR_SAR_SIGNALING_TEST = 0;
    public static final int BLE_SAR_SIGNALING_TEST = 1;
    public static final int BT_SAR_NON_SIGNALING_TEST = 2;

    /**
     * Values sent under BT_TX_MODE, one for each radio button.
     */
    public static final int BLUETOOTH_TX_MDOE_DEFAUT = 0;
    public static final int BLUETOOTH_TX_MDOE_SISO = 1;
    public static final int BLUETOOTH_TX_MDOE_MIMO = 2;

    private static final String TAG = BtSarTestModeChoose.class.getName();
    private Button mBrEdrSarSigTestBtn;
    private Button mBleSarSigTestBtn;
    private Button mBtSarNonSigTestBtn;

    private RadioGroup mBtTxModeRg;

    /**
     * Keeps the last choice; an unknown click id leaves it unchanged and the launch still uses it.
     */
    private int mTestMode = BR_EDR_SAR_SIGNALING_TEST;
    private int mBtTxMode = BLUETOOTH_TX_MDOE_DEFAUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btsartestmodechoose);
        initUi();
    }

    @Override
    public void onClick(View v) {
        // Every click ends in startActivity, including the logged default case.
        switch(v.getId()) {
            case R.id.btn_br_edr_sar_signaling_test:
                mTestMode = BR_EDR_SAR_SIGNALING_TEST;
                break;
            case R.id.btn_ble_sar_signaling_test:
                mTestMode = BLE_SAR_SIGNALING_TEST;
                break;
            case R.id.btn_bt_sar_non_signaling_test:
                mTestMode = BT_SAR_NON_SIGNALING_TEST;
                break;
            default:
                Utils.logd(TAG, "onClick() invalid id: " + v.getId());
                break;
        }
        Utils.logd(TAG, "onClick() BT_SAR_TEST_MODE:" + mTestMode
            + ", BT_TX_MODE:" + mBtTxMode);
        Intent intent = new Intent(this,BtSarTest.class);
        intent.putExtra(BT_SAR_TEST_MODE, mTestMode);
        intent.putExtra(BT_TX_MODE, mBtTxMode);
        startActivity(intent);
    }

    private void initUi() {
        mBtTxModeRg = (RadioGroup)findViewById(R.id.RadioButton_mode);
        mBtTxModeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id, including -1 when the group is cleared, keeps the previous TX
                // mode.
                switch (checkedId) {
                    case R.id.RadioButton_bt_tx_default:
                        mBtTxMode = BLUETOOTH_TX_MDOE_DEFAUT;
                        break;
                    case R.id.RadioButton_bt_tx_siso:
                        mBtTxMode = BLUETOOTH_TX_MDOE_SISO;
                        break;
                    case R.id.RadioButton_bt_tx_mimo:
                        mBtTxMode = BLUETOOTH_TX_MDOE_MIMO;
                        break;
                    default:
                        Utils.logd(TAG, "onCheckedChanged() invalid id: " + checkedId);
                        break;
                }
            }
        });

        mBrEdrSarSigTestBtn = (Button)findViewById(R.id.btn_br_edr_sar_signaling_test);
        mBleSarSigTestBtn = (Button)findViewById(R.id.btn_ble_sar_signaling_test);
        mBtSarNonSigTestBtn = (Button)findViewById(R.id.btn_bt_sar_non_signaling_test);
        // All three buttons share this activity's onClick, which tells them apart by view id.
        mBrEdrSarSigTestBtn.setOnClickListener(this);
        mBleSarSigTestBtn.setOnClickListener(this);
        mBtSarNonSigTestBtn.setOnClickListener(this);
    }
}
