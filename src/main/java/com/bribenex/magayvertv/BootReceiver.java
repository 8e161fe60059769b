package com.bribenex.magayvertv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Abre o app quando a TV liga, se "Iniciar ao ligar a TV" estiver marcado. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Prefs.bootStart(context)) {
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
