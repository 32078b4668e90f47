/*
 * Handles a scheduled reminder broadcast. It rebuilds the reminder's date and time from the intent
 * extras, then shows a notification and plays the alarm sound when the current time falls within
 * the minute after that time. Weekly reminders are re-armed seven days ahead. A reminder whose
 * device MAC is not in the saved QR code list has its warns cancelled instead, and nothing is
 * played or re-armed. SetAlarm writes the new date back into the same intent, so the next delivery
 * checks against that date.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.Calendar;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Date;
import java.util.Objects;

public class WarnAlermReceiver extends BroadcastReceiver {
    /**
     * Tag used in every log entry written here.
     */
    private String TAG = this.getClass().getSimpleName();
    private int m_nID=0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Common.m_context=context;
        int nAlermID=-1;
        Date m_date=new Date();
        Calendar calenderEvent=null;
        int nWarnDate=-1;
        int nWeekDay=-1;
        String szhourminute="",szWarnDesc="",szdevicemac="",szdevicename="";
        String szdays="";

        // Only broadcasts whose action equals the package name are handled; others are ignored.
        if(intent.getAction().equals(context.getPackageName()))
        {

            try
            {
                Common.m_bAppFirstStart=false;
                 nWarnDate = intent.getIntExtra("WarnDate",0);
                int nWarnYear = intent.getIntExtra("WarnYear",0);
                int nWarnMonth = intent.getIntExtra("WarnMonth",0);
                szhourminute = intent.getStringExtra("WarnTime");
                szdays=intent.getStringExtra("days");
                szdevicename=intent.getStringExtra("DeviceName");
                nAlermID=intent.getIntExtra("AlermID",-1);
                szWarnDesc=intent.getStringExtra("WarnDesc");
                // WarnTime is four digits, hours then minutes; for example "0730" gives 7 and 30.
                int nWarnHour = Integer.parseInt(szhourminute.substring(0, 2));
                int nWarnMin =Integer.parseInt(szhourminute.substring(2, 4));

                // The device MAC travels as the intent's data URI; a missing URI throws and skips
                // to the catch.
                szdevicemac = Objects.requireNonNull(intent.getData()).toString();

                // The phone MAC is fetched only when the cached value is null or empty.
                if(Common.m_szphonemac!=null && Common.m_szphonemac.equals("")==false ) {

                }
                else {
                    Common.m_szphonemac = Common.GetphoneMac();
                }

                Common.setDeviceList();

                // For an unknown device the method returns here, so the re-arm block below is
                // skipped as well.
                boolean bRet=CheckDeviceIsValid(szdevicemac);
                if( bRet==false ){
                    Common.CancelWarns(Common.m_szphonemac,szdevicemac );
                    return;
                }

                // Starts from now and overwrites date and time with the scheduled values;
                // WarnMonth is the zero-based Calendar month, as SetAlarm stores it.
                calenderEvent = Calendar.getInstance();
                calenderEvent.setTime(m_date);
                calenderEvent.set(Calendar.YEAR, nWarnYear);
                calenderEvent.set(Calendar.MONTH, nWarnMonth);
                calenderEvent.set(Calendar.DATE, nWarnDate);
                calenderEvent.set(Calendar.HOUR_OF_DAY, nWarnHour);
                calenderEvent.set(Calendar.MINUTE, nWarnMin);
                calenderEvent.set(Calendar.SECOND, 0);

                // The sound plays only when now lies between the scheduled time and one minute
                // later; for example, scheduled 07:30:00 plays for a delivery at 07:30:45 but not
                // at 07:31:05.
                Calendar NowCalenderEvent = (Calendar) calenderEvent.clone();
                NowCalenderEvent.add(Calendar.MINUTE, 1);
                // Gives 0 for Sunday up to 6 for Saturday, matching the digits of the days string.
                nWeekDay = calenderEvent.get(Calendar.DAY_OF_WEEK) - 1; //星期日是1，星期六是7

                String szMinute="";
                if( nWarnMin<10 ) {
                    szMinute="0"+String.valueOf(nWarnMin);
                }
                else{
                    szMinute=String.valueOf(nWarnMin);
                }
                // For example 7 and 5 give "7:05"; hours are not padded.
                String szWarnTime=String.valueOf(nWarnHour)+":"+szMinute ;
                // An empty days string marks a one-time reminder, checked on the time window
                // alone; otherwise today's weekday digit must also be in days.
                if( szdays.equals("") ){
                    if (m_date.getTime() >= calenderEvent.getTime().getTime() && m_date.getTime() <= NowCalenderEvent.getTime().getTime() ){
                        playsound(context, szdevicemac, szdevicename,szWarnTime,szWarnDesc);
                    }
                }
                else if( szdays.contains(String.valueOf(nWeekDay)) ) {

                    if (m_date.getTime() >= calenderEvent.getTime().getTime() && m_date.getTime() <= NowCalenderEvent.getTime().getTime()) {
                        playsound(context, szdevicemac, szdevicename, szWarnTime, szWarnDesc);

                    }
                }


            }
            catch(Exception ex)
            {
                // A failure here is logged, and the re-arm block below still runs.
                ex.printStackTrace();
                Common.WriteLog("WarnAlermReceiver",TAG,ex.getMessage());
            }

            //不論今天有沒有警示都要設定每1週後的同一時間
            try{

                // An alarm ID equal to "10" followed by the days string is the temp warn (ID 10): it
                // is only cancelled on the device and is not re-armed. For example, the ID 103 with
                // days "3".
                String szCheck="10"+szdays;
                if( String.valueOf(nAlermID).equals(szCheck) ){
                    String finalSzDeviceMac = szdevicemac;
                    int finalNAlermID = 10;
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            //刪除自動警示
                            Common.nbIot.cancel_warn(Common.m_szphonemac, finalSzDeviceMac, finalNAlermID);
                        }
                    });
                    t.start();
                    // The cancel runs on its own thread, and join makes onReceive wait for it to
                    // finish.
                    t.join();
                }
                else {
                    // Weekly reminders are re-armed only on a day listed in days; a one-time
                    // reminder is not re-armed.
                    if (szdays.equals("") == false ) {
                        if (szdays.contains(String.valueOf(nWeekDay))) {
                            SetAlarm(intent, calenderEvent, szhourminute, nAlermID);
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Common.WriteLog("WarnAlermReceiver",TAG,ex.getMessage());

            }



        }

    }

    /**
     * Loads the saved QRCodeList into the shared cache when the cache is empty, then reports
     * whether any stored value contains the MAC as a substring. An empty list or any exception
     * gives false.
     */
    private boolean CheckDeviceIsValid(String szdeviceMac ){
        try {
            if( Common.m_szQRCodeDataList.size()==0 ){
                SharedPreferences mysharedPreferences = Common.m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
                Common.m_szQRCodeDataList = mysharedPreferences.getAll();
            }
            if( Common.m_szQRCodeDataList.size()>0 )
            {
                Object obj[] = Common.m_szQRCodeDataList.values().toArray();
                for( int i=0;i< obj.length;i++ ) {
                    if( obj[i].toString().contains(szdeviceMac) )
                        return true;
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Moves the calendar 7 days ahead and schedules the same intent again for that moment.
     */
    private void SetAlarm(Intent intent, Calendar calenderEvent, String szWarnTime, int nAlermID){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AlarmManager m_Alarm = (AlarmManager) Common.m_context.getSystemService(Context.ALARM_SERVICE);
                calenderEvent.add(Calendar.DATE, 7); //初鈴天加7天;
                String szHours_Minutes=String.valueOf(calenderEvent.getTime().getHours()) + String.valueOf(calenderEvent.getTime().getMinutes());
                if( szHours_Minutes.length()<4 )
                    szHours_Minutes="0"+szHours_Minutes;
                // For example March 14 at 7:05 gives "ID.3.14-7.5"; the month is shown one-based.
                String szCategory="ID."+ String.valueOf((calenderEvent.get(Calendar.MONTH)+1)) +"."+String.valueOf(calenderEvent.get(Calendar.DATE))+"-"+String.valueOf(calenderEvent.get(Calendar.HOUR_OF_DAY))+"."+String.valueOf(calenderEvent.get(Calendar.MINUTE));
                // Replacing the category and the date extras makes the next delivery compare
                // against the new date.
                intent.getCategories().clear();
                intent.addCategory(szCategory);
                intent.putExtra("WarnYear",calenderEvent.get(Calendar.YEAR));
                intent.putExtra("WarnMonth",calenderEvent.get(Calendar.MONTH));
                intent.putExtra("WarnDate",calenderEvent.get(Calendar.DATE));
                // The alarm ID is the request code, and FLAG_CANCEL_CURRENT cancels a matching
                // pending broadcast before this one is created.
                PendingIntent pending = PendingIntent.getBroadcast(Common.m_context.getApplicationContext(), nAlermID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // From Android M the alarm also fires in idle mode; between KitKat and M
                    // setExact is used.
                    m_Alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calenderEvent.getTimeInMillis(), pending);
                }
                else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
                    m_Alarm.setExact( AlarmManager.RTC_WAKEUP, calenderEvent.getTimeInMillis(), pending );
                }

                Common.WriteLog("SetAlarm",TAG,"SetAlarm succ. szCategory= "+intent.getCategories().toArray()[0].toString());
            }
            else{
                // Below KitKat nothing is scheduled; only the category is logged.
                Common.WriteLog("SetAlarm",TAG,"szCategory= "+ intent.getCategories().toArray()[0].toString());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            Common.WriteLog("SetAlarm",TAG,"error szCategory= "+ intent.getCategories().toArray()[0].toString());
            Common.WriteLog("SetAlarm",TAG,ex.getMessage());
        }

    }

    /**
     * Reloads the QR code list, and for the first entry containing "MAC:" plus the device MAC
     * stores a message like "7:05 <desc> (<name>)" under that MAC and updates the notification.
     * The sound plays even if no entry matches.
     */
    private synchronized void playsound(Context context, String szDeviceMac, String szDeviceName, String szhoursminutes, String szWarnDesc) {
        try {

            SharedPreferences mysharedPreferences = context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
            Common.m_szQRCodeDataList = mysharedPreferences.getAll();
            for (Object obj : Common.m_szQRCodeDataList.values()) {
                if( obj.toString().contains("MAC:"+szDeviceMac) ) {
                    String szmessage = szhoursminutes +" "+szWarnDesc+" ("+szDeviceName+")";
                    Common.g_szAlermMessage.put(szDeviceMac, szmessage);
                    Common.SetNotification();
                    break;
                }
            }


            // The alarm ringtone loops on a separate thread for 17 seconds and is then stopped and
            // released, so the caller does not wait for it; if MediaPlayer.create returns null,
            // nothing plays.
            Thread t = new Thread(
                    new Runnable() {
                        public void run() {
                            try {
                                MediaPlayer player = MediaPlayer.create(context, getSystemDefultRingtoneUri(context));
                                if( player!=null ) {
                                    player.setLooping(true);
                                    player.start();
                                    Thread.sleep(17 * 1000);
                                    player.stop();
                                    player.release();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            t.start();



        } catch (Exception ex) {
            ex.printStackTrace();
            Common.WriteLog(szDeviceName, TAG, "playsound fail. " + ex.getMessage());
        }
    }

    /**
     * Returns the URI of the current default alarm sound.
     */
    private Uri getSystemDefultRingtoneUri(Context context) {
        return RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_ALARM
        );
    }
}
