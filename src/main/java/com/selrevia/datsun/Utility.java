package com.selrevia.datsun;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class Utility {

    /**
     * The generic alert, shown when a control is used while the lights are not connected.
     */
    public static void Alert(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Alert");
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setMessage("Connect to the legroom lights first: tap the connect button.");
        dialog.show();
    }
}
