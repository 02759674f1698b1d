/*
 * Provides a form for trying the coupon dialog by hand: URL, app id, device id, partner, coupon
 * code, an auto mode and two flags. onCreate restores the form from the "settings" preferences,
 * falling back to sample defaults. The button handler saves the form again, builds CouponParams
 * from the launch intent's query parameters and the fields, shows the resulting query string, and
 * opens the dialog through CouponManager only when the user confirms.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import kr.co.sysavan.sspatcher.DeviceIdProvider;

public final class TestSSCouponActivity extends Activity {

    public EditText etURL;

    public EditText etAppId;

    public EditText etDeviceId;

    public EditText etPartner;

    public EditText etCouponCode;

    public Spinner spinAuto;

    public SharedPreferences preferences;

    public CheckBox cbOverViewMode;

    public CheckBox cbOverWriteUserAgent;

    /**
     * Saves the form before anything else, so the values entered are restored next time even if
     * the user cancels the confirmation.
     */
    private static final void onButtonClick(TestSSCouponActivity activity, View view) {
        activity.savePreferences();
        CouponParams config = new CouponParams();
        Intent dataIntent = activity.getIntent();
        // Query parameters from the launching URI are added first, then the form values are
        // applied over the same params object.
        if (dataIntent != null && dataIntent.getData() != null) {
            Uri data = dataIntent.getData();
            config.addQueryParameters(data);
        }
        config.setUrl(activity.getEtURL().getText().toString()).setCmsId(activity.getEtAppId().getText().toString()).setDeviceId(activity.getEtDeviceId().getText().toString()).setPartner(activity.getEtPartner().getText().toString());
        String couponCode = activity.getEtCouponCode().getText().toString();
        // An empty coupon field leaves coupon_code out of the params entirely.
        if (couponCode.length() > 0) {
            config.put("coupon_code", couponCode);
        }
        // The param gets the text of the selected spinner item, while savePreferences stores its
        // position.
        config.put("auto", activity.getSpinAuto().getSelectedItem().toString());
        // The preference key is "overviewmode" but the param key is "overview"; both flags are
        // sent as the strings "true" or "false".
        config.put("overview", activity.getCbOverViewMode().isChecked() ? "true" : "false");
        config.put("overwriteuseragent", !activity.getCbOverWriteUserAgent().isChecked() ? "false" : "true");
        // The query string is only displayed in the alert; the dialog itself is built from the
        // config object.
        String query = config.buildQueryString(activity);
        // The alert has just a confirm button, so dismissing it any other way opens nothing.
        new AlertDialog.Builder(activity).setMessage(query).setPositiveButton("DO!", (dialogInterface, which) -> {
            onDialogConfirm(activity, config, dialogInterface, which);
        }).show();
    }

    private static final void onDialogConfirm(TestSSCouponActivity activity, CouponParams config, DialogInterface dialogInterface, int which) {
        // showCouponDialog loads coupons before showing, so CouponManager.init must already have
        // been run.
        CouponManager.showCouponDialog(activity, config);
    }

    private final void savePreferences() {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("url", getEtURL().getText().toString());
        edit.putString("app_id", getEtAppId().getText().toString());
        edit.putString("device_id", getEtDeviceId().getText().toString());
        edit.putString("partner", getEtPartner().getText().toString());
        edit.putString("coupon_code", getEtCouponCode().getText().toString());
        // Storing the position lets onCreate restore the selection with setSelection.
        edit.putInt("auto", getSpinAuto().getSelectedItemPosition());
        edit.putBoolean("overviewmode", getCbOverViewMode().isChecked());
        edit.putBoolean("overwriteuseragent", getCbOverWriteUserAgent().isChecked());
        edit.apply();
    }

    public final EditText getEtURL() {
        return this.etURL;
    }

    public final void setPreferences(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
    }

    public final void setCbOverViewMode(CheckBox checkBox) {
        this.cbOverViewMode = checkBox;
    }

    public final void setEtURL(EditText editText) {
        this.etURL = editText;
    }

    public final void setSpinAuto(Spinner spinner) {
        this.spinAuto = spinner;
    }

    public final EditText getEtAppId() {
        return this.etAppId;
    }

    public final void setCbOverWriteUserAgent(CheckBox checkBox) {
        this.cbOverWriteUserAgent = checkBox;
    }

    public final void setEtAppId(EditText editText) {
        this.etAppId = editText;
    }

    public final EditText getEtDeviceId() {
        return this.etDeviceId;
    }

    public final void setEtDeviceId(EditText editText) {
        this.etDeviceId = editText;
    }

    public final EditText getEtPartner() {
        return this.etPartner;
    }

    public final void setEtPartner(EditText editText) {
        this.etPartner = editText;
    }

    public final EditText getEtCouponCode() {
        return this.etCouponCode;
    }

    public final void setEtCouponCode(EditText editText) {
        this.etCouponCode = editText;
    }

    public final Spinner getSpinAuto() {
        return this.spinAuto;
    }

    public final SharedPreferences getPreferences() {
        return this.preferences;
    }

    public final CheckBox getCbOverViewMode() {
        return this.cbOverViewMode;
    }

    public final CheckBox getCbOverWriteUserAgent() {
        return this.cbOverWriteUserAgent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        View view = findViewById(R.id.et_url);
        setEtURL((EditText) view);
        view = findViewById(R.id.et_app_id);
        setEtAppId((EditText) view);
        view = findViewById(R.id.et_device_id);
        setEtDeviceId((EditText) view);
        view = findViewById(R.id.et_partner);
        setEtPartner((EditText) view);
        view = findViewById(R.id.et_coupon_code);
        setEtCouponCode((EditText) view);
        view = findViewById(R.id.spin_view);
        setSpinAuto((Spinner) view);
        view = findViewById(R.id.cb_overviewmode);
        setCbOverViewMode((CheckBox) view);
        view = findViewById(R.id.cb_overwriteuseragent);
        setCbOverWriteUserAgent((CheckBox) view);
        // Mode 0 opens the "settings" file as private to the app.
        setPreferences(getSharedPreferences("settings", 0));
        getEtURL().setText(getPreferences().getString("url", "https://coupon.example/webview/v1/"));
        getEtAppId().setText(getPreferences().getString("app_id", "YOUR_APP_ID"));
        // The default device id comes from the same provider that CouponManager uses for its
        // encryption key.
        getEtDeviceId().setText(getPreferences().getString("device_id", DeviceIdProvider.Companion.getDeviceId(this)));
        getEtPartner().setText(getPreferences().getString("partner", "samplepartner"));
        getEtCouponCode().setText(getPreferences().getString("coupon_code", "A234B223C322D111"));
        // Position 0, the first spinner item, is used when nothing has been saved.
        getSpinAuto().setSelection(getPreferences().getInt("auto", 0));
        getCbOverViewMode().setChecked(getPreferences().getBoolean("overviewmode", false));
        getCbOverWriteUserAgent().setChecked(getPreferences().getBoolean("overwriteuseragent", false));
        // Views and preferences are all bound above, so the click handler can read every field.
        findViewById(R.id.btn_do).setOnClickListener(clicked -> onButtonClick(this, clicked));
    }
}
