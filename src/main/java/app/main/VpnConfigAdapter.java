/*
 * Shows each panel server entry as one stock single-line row, keeping ArrayAdapter's view reuse
 * and replacing only the row's text.
 */
package app.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synolix.gltv.util.VpnHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per server entry, showing its location as the location button does.
 */
public class VpnConfigAdapter extends ArrayAdapter<HashMap<String, String>> {
    public VpnConfigAdapter(Context context, ArrayList<HashMap<String, String>> configs) {
        super(context, android.R.layout.simple_list_item_1, configs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The stock simple_list_item_1 row is a single TextView, so the cast holds for new and
        // reused rows alike.
        TextView row = (TextView) super.getView(position, convertView, parent);
        HashMap<String, String> config = getItem(position);
        // A two-letter vpn_country becomes a country name, so "JP" with state "Tokyo" reads "Japan
        // (Tokyo)". Any other value is shown as it is.
        row.setText(VpnHelper.countryName(config.get("vpn_country")) + " (" + config.get("vpn_state") + ")");
        return row;
    }
}
