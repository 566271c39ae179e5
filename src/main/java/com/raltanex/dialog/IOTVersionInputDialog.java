/*
 * Shows a dialog where the user picks IoT or ECU in a radio group and types a whole-number
 * version. When the user confirms, the choice and the parsed number go to a registered listener.
 * The constructor builds the view at once through init, so the fields are bound before any other
 * call. Picking a button sets iotEcuFlag, and updateRadioButton then shows the matching hardware
 * version from App. A valid number reaches onConfirm and closes the dialog; bad input clears the
 * field and keeps the dialog open.
 */
package com.raltanex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.raltanex.app.App;
import com.greendrivenew.R;

public class IOTVersionInputDialog extends Dialog {

    private Context context;
    @BindView(R.id.etVersion)
    EditText etVersion;
    @BindView(R.id.tvMainVersion)
    TextView tvMainVersion;
    @BindView(R.id.update_list)
    RadioGroup update_list;
    @BindView(R.id.rbIoTUpdate)
    RadioButton rbIoTUpdate;
    @BindView(R.id.rbECUUpdate)
    RadioButton rbECUUpdate;
    int main_version = 0;
    /**
     * 0 selects IoT and 1 selects ECU; it starts at 0, so the dialog opens with IoT checked.
     */
    int iotEcuFlag = 0;


    public IOTVersionInputDialog(Context context, int value) {
        super(context);
        this.context = context;
        this.main_version = value;
        init();
    }

    private onConfirmClickListener confirmClickListener;

    public void setConfirmClickListener(onConfirmClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    /**
     * Syncs both buttons and the version label to dtype: 1 checks ECU and shows
     * App.ecu_hardversion, and any other value checks IoT and shows App.iot_hardversion.
     */
    void updateRadioButton(int dtype) {

        if (dtype == 1) {
            rbECUUpdate.setChecked(true);
            rbIoTUpdate.setChecked(false);
            tvMainVersion.setText(String.valueOf(App.ecu_hardversion));
        } else {
            rbECUUpdate.setChecked(false);
            rbIoTUpdate.setChecked(true);
            tvMainVersion.setText(String.valueOf(App.iot_hardversion));
        }

    }

    private void init() {

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_param_version, null);
        // Fills the annotated fields and wires btnConfirm to onViewClicked; it must follow
        // inflation because it searches the inflated view v.
        ButterKnife.bind(this, v);
        // The width is four fifths of the screen, so a screen 1080 px wide gives 864 px; the
        // height is fixed at 240 dp.
        setContentView(v, new ViewGroup.LayoutParams((int) (ScreenUtils.getScreenWidth() * 4f / 5f), SizeUtils.dp2px(240)));
        setCanceledOnTouchOutside(true);
        // These lookups search the dialog window, which works only because setContentView ran just
        // before.
        rbECUUpdate = (RadioButton) findViewById(R.id.rbECUUpdate);
        rbIoTUpdate = (RadioButton) findViewById(R.id.rbIoTUpdate);
        update_list = (RadioGroup) findViewById(R.id.update_list);
        update_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The ECU button maps to 1; the IoT button and any other id map to 0.
                switch (i) {
                    case R.id.rbECUUpdate:
                        iotEcuFlag = 1;
                        break;
                    case R.id.rbIoTUpdate:
                        iotEcuFlag = 0;
                        break;
                    default:
                        iotEcuFlag = 0;
                        break;
                }
                updateRadioButton(iotEcuFlag);
            }
        });
        // Applies the starting flag of 0, so the IoT button and the IoT hardware version show
        // before the user picks anything.
        updateRadioButton(iotEcuFlag);
    }

    private String getString(int id) {
        return context.getResources().getString(id);
    }


    @OnClick(R.id.btnConfirm)
    public void onViewClicked() {
        String version = etVersion.getText().toString();
        try {
            // Empty text, non-digit text or a value outside the int range throws
            // NumberFormatException; for the text "12" the listener receives (iotEcuFlag, 12).
            int tmp_value = Integer.parseInt(version);
            if (confirmClickListener != null) {
                confirmClickListener.onConfirm(iotEcuFlag, tmp_value);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the listener, shows a toast, clears the field
            // and returns without dismissing, so the user can try again.
            ToastUtils.showShort("Paramters wrong");
            etVersion.setText("");
            return;
        }

        // Reached only after a successful parse, whether or not a listener is set.
        dismiss();
    }


    /**
     * flag is 0 for IoT or 1 for ECU; version is the number parsed from the text field.
     */
    public interface onConfirmClickListener {
        void onConfirm(int flag, int version);
    }

}
