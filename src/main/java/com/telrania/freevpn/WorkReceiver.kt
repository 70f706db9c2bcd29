/*
 * Calls restart on NotificationWorker1 through NotificationWorker4, in that order, for any
 * broadcast this receiver gets; the intent and its action are never checked.
 */
package com.telrania.freevpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.telrania.freevpn.workers.NotificationWorker1
import com.telrania.freevpn.workers.NotificationWorker2
import com.telrania.freevpn.workers.NotificationWorker3
import com.telrania.freevpn.workers.NotificationWorker4

class WorkReceiver : BroadcastReceiver() {
    lateinit var mContext: Context
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("LOGI", "SCREEN ON OFF RECEIVER")
        // A null context throws here, before any worker is restarted.
        mContext = context!!
        NotificationWorker1.restart(mContext)
        NotificationWorker2.restart(mContext)
        NotificationWorker3.restart(mContext)
        NotificationWorker4.restart(mContext)
    }
}
