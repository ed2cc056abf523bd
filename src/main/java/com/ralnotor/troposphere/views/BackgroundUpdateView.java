package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.Config;

import java.text.DateFormat;
import java.util.Date;

/** The drawer's line on background updates: the configured label and the time of the last refresh. */
public class BackgroundUpdateView extends TextView {

    public BackgroundUpdateView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void refreshView() {
        String label = Config.getString("basement_menu.background_update.label");
        setText((label == null ? "" : label + " ") + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
    }
}
