package com.zalnevan.driver

import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 알람 화면 — 노선·회차·출발 시각을 보여주고 알람음을 울린다. 누르면 닫힌다. */
class AlarmActivity : AppCompatActivity() {

    private var ringtone: Ringtone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        val dest = if (intent.getBooleanExtra("dest", false)) " (종점)" else ""
        findViewById<TextView>(R.id.alarmTitle).text =
            "${intent.getStringExtra("route")}번 ${intent.getStringExtra("run")}회차"
        findViewById<TextView>(R.id.alarmText).text =
            "${intent.getStringExtra("time")}$dest 출발\n${intent.getIntExtra("lead", 3)}분 전입니다"
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ringtone?.play()
        findViewById<View>(android.R.id.content).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        ringtone?.stop()
        super.onDestroy()
    }
}
