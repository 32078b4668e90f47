/*
 * Binds a list of reminder rows, each a map of values, into cards inflated from the warnadapter
 * layout, and deletes a reminder when its delete button is tapped. The constructor pairs the key
 * array with the view ID array index by index, so key i fills view i. It also reads the device MAC
 * from the activity's static device data. getView reuses a cached holder per row and attaches edit
 * and delete listeners that carry the row's position and the number parsed from its ID text. A
 * delete calls Common.nbIot.cancel_warn on a worker thread, then updates this list, the activity's
 * ID string and a toast on the UI thread.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;

public class WarnAdaper extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Row data is held by reference, not copied, so the delete handler removes entries from the
     * caller's own list.
     */
    private ArrayList<HashMap<String, Object>> mAppList;
    /**
     * keyString[i] is the map key whose value fills the view with ID valueViewID[i]; getView reads
     * indices 0 to 13, so both arrays need at least 14 entries.
     */
    private String[] keyString;
    private int[] valueViewID;
    /**
     * Holder of the row bound most recently; the click listeners read the button IDs from it.
     */
    private ItemView itemView;

    /**
     * Parsed from the activity's device data in the constructor; only the MAC is used, as the
     * device argument of the delete call.
     */
    private String m_szDeviceID=null, m_szSID=null,m_szdevicemac = null;

    public WarnAdaper(Context c, ArrayList<HashMap<String, Object>> appList, String[] from,
                      int[] to)
    {
        mAppList = appList;
        mContext = c;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The arrays are copied, so later changes to the caller's arrays do not affect binding.
        keyString = new String[from.length];
        valueViewID = new int[to.length];
        System.arraycopy(from, 0, keyString, 0, from.length);
        System.arraycopy(to, 0, valueViewID, 0, to.length);
        // Each entry is read as "NAME:value" and the text after the first colon, up to any next
        // colon, is kept; for example "SID:42" gives "42". Matching is by substring, so a later
        // matching entry overwrites an earlier one.
        for(int i=0; i<DeviceCfgActivity.m_szDeviceDataArray.length; i++ ) {
            if( DeviceCfgActivity.m_szDeviceDataArray[i].contains("MAC") )
                m_szdevicemac = DeviceCfgActivity.m_szDeviceDataArray[i].split(":")[1];
            if( DeviceCfgActivity.m_szDeviceDataArray[i].contains("SID") )
                m_szSID = DeviceCfgActivity.m_szDeviceDataArray[i].split(":")[1];
            if( DeviceCfgActivity.m_szDeviceDataArray[i].contains("DeviceID") )
                m_szDeviceID = DeviceCfgActivity.m_szDeviceDataArray[i].split(":")[1];
        }
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        try
        {
            // A recycled row already carries its holder in its tag, so the 14 findViewById lookups
            // run only when a row is first inflated.
            if (convertView != null) {
                itemView = (ItemView) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.warnadapter, null);
                itemView = new ItemView();
                itemView.lblID = convertView.findViewById(valueViewID[0]);
                itemView.lblWarnTime = convertView.findViewById(valueViewID[1]); //鬧鈴時間
                itemView.txtWarnTime = convertView.findViewById(valueViewID[2]);
                itemView.lblMusicSetting = convertView.findViewById(valueViewID[3]); //鬧鈴音樂
                itemView.txtMusic = convertView.findViewById(valueViewID[4]);//音樂檔名

                itemView.tog0 = convertView.findViewById(valueViewID[5]);
                itemView.tog1 = convertView.findViewById(valueViewID[6]);
                itemView.tog2 = convertView.findViewById(valueViewID[7]);
                itemView.tog3 = convertView.findViewById(valueViewID[8]);
                itemView.tog4 = convertView.findViewById(valueViewID[9]);
                itemView.tog5 = convertView.findViewById(valueViewID[10]);
                itemView.tog6 = convertView.findViewById(valueViewID[11]);

                itemView.btnEdit = convertView.findViewById(valueViewID[12]);
                itemView.btnDel = convertView.findViewById(valueViewID[13]);

                convertView.setTag(itemView);
            }

            HashMap<String, Object> appInfo = mAppList.get(position);
            if (appInfo != null)
            {
                String fID = (String) appInfo.get(keyString[0]);
                String fWarnTime = (String) appInfo.get(keyString[1]);
                String fWarnTimeTxt = (String) appInfo.get(keyString[2]);
                String fMusicSetting = (String) appInfo.get(keyString[3]);
                String fMusic = (String) appInfo.get(keyString[4]);
                // Toggle values must be stored as Boolean; a missing key gives null, and the
                // unboxing throws into the catch below, leaving the row partly bound.
                boolean bTog0 = (boolean) appInfo.get(keyString[5]);
                boolean bTog1 = (boolean) appInfo.get(keyString[6]);
                boolean bTog2 = (boolean) appInfo.get(keyString[7]);
                boolean bTog3 = (boolean) appInfo.get(keyString[8]);
                boolean bTog4 = (boolean) appInfo.get(keyString[9]);
                boolean bTog5 = (boolean) appInfo.get(keyString[10]);
                boolean bTog6 = (boolean) appInfo.get(keyString[11]);
                String fTxtbtnEdit = (String) appInfo.get(keyString[12]);
                String fTxtbtnDel = (String) appInfo.get(keyString[13]);


                itemView.lblID.setText(fID);
                // The ID text is expected as "label:number"; for example "ID:5" gives 5, which
                // both listeners pass on.
                int nID = Integer.parseInt(fID.split(":")[1]);
                itemView.lblMusicSetting.setText(fMusicSetting);
                itemView.txtMusic.setText(fMusic);
                itemView.lblWarnTime .setText(fWarnTime);
                itemView.txtWarnTime.setText(fWarnTimeTxt);

                itemView.tog0.setChecked(bTog0);
                itemView.tog1.setChecked(bTog1);
                itemView.tog2.setChecked(bTog2);
                itemView.tog3.setChecked(bTog3);
                itemView.tog4.setChecked(bTog4);
                itemView.tog5.setChecked(bTog5);
                itemView.tog6.setChecked(bTog6);
                itemView.btnEdit.setText(fTxtbtnEdit);
                // New listeners are set on every bind, so a recycled row's buttons act on the row
                // now shown, not the one it showed before.
                itemView.btnEdit.setOnClickListener(new EditButton_Click(position,nID));
                itemView.btnDel.setText(fTxtbtnDel);
                // The delete listener also gets the time text and the selected-day digits, which
                // go to the phone alarm cancel after a successful delete.
                itemView.btnDel.setOnClickListener(new DelButton_Click(position,nID, fWarnTimeTxt,getdays(bTog0,bTog1,bTog2,bTog3,bTog4,bTog5,bTog6)));
            }
        }
        catch (Exception e)
        {
            // Any failure is only printed, and the view is still returned so the list keeps a row
            // at this position.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Appends the digit of each checked toggle in order, 0 for tog0 up to 6 for tog6; for example
     * tog1 and tog3 checked give "13", and none checked gives an empty string.
     */
    private String getdays(boolean bTog0, boolean bTog1, boolean bTog2, boolean bTog3, boolean bTog4, boolean bTog5, boolean bTog6){
        String szReturn="";
        if( bTog0 )
            szReturn+="0";
        if( bTog1 )
            szReturn+="1";
        if( bTog2 )
            szReturn+="2";
        if( bTog3 )
            szReturn+="3";
        if( bTog4 )
            szReturn+="4";
        if( bTog5 )
            szReturn+="5";
        if( bTog6 )
            szReturn+="6";
        return szReturn;


    }
    /**
     * Caches a row's views in the row's tag so they are looked up once.
     */
    private class ItemView
    {
        TextView lblID;
        TextView lblWarnTime; //鬧鈴時間
        TextView txtWarnTime; //時間文字描述
        TextView lblMusicSetting; //鬧鈴音樂
        TextView txtMusic; //音樂檔名
        ToggleButton tog0;
        ToggleButton tog1;
        ToggleButton tog2;
        ToggleButton tog3;
        ToggleButton tog4;
        ToggleButton tog5;
        ToggleButton tog6;
        Button btnEdit;
        Button btnDel;
    }
    /**
     * Carries the row's reminder number to the activity's edit form.
     */
    class EditButton_Click implements View.OnClickListener{
        private int nID;
        private int position;
        EditButton_Click(int position,int nID) {
            this.position =position;
            this.nID=nID;
        }

        @Override
        public void onClick(View view){
            // Every row is inflated from the same layout, so the edit button has the same ID in
            // each row and this check passes for any row's edit button.
            if (view.getId() == itemView.btnEdit.getId())
            {
                // Shows the edit card and hides the list card before EditWarn loads reminder nID;
                // mContext must be a DeviceCfgActivity or the cast throws.
                CardView cvwarn=((DeviceCfgActivity) mContext).findViewById(R.id.cvwarn);
                CardView cvwarnlist=((DeviceCfgActivity) mContext).findViewById(R.id.cvwarnlist);
                cvwarn.setVisibility(View.VISIBLE);
                cvwarnlist.setVisibility(View.INVISIBLE);
                ((DeviceCfgActivity) mContext).EditWarn(false,nID);
            }
        }
    }

    class DelButton_Click implements View.OnClickListener {
        private int nID;
        private int position;
        private String szOld_WarnTime, szdays;

        DelButton_Click(int position, int nID,String szOld_WarnTime,String szdays) {
            this.position = position;
            this.nID=nID;
            this.szOld_WarnTime=szOld_WarnTime;
            this.szdays=szdays;
        }

        @Override
        public void onClick(View view){
            // Holder array so the worker thread can write the result and the step it posts to the
            // UI thread can read it.
            boolean[] bSucc = {false}; //一定要給預設值,因為run中會使用,否則無法編譯
            try{
                if (view.getId() == itemView.btnDel.getId())
                {
                    // Disabled until the UI-thread step ends, so repeated taps cannot start a
                    // second delete for the same reminder.
                    view.setEnabled(false);
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            //刪除自動警示
                            bSucc[0] = Common.nbIot.cancel_warn(Common.m_szphonemac, m_szdevicemac, nID);
                            // The phone-side alarm is cancelled only after cancel_warn reports
                            // success.
                            if (bSucc[0]) {
                                //取消手機鬧鈴
                                Common.CancelAlermForWarn(nID, m_szdevicemac, szOld_WarnTime,szdays);

                            }
                            // The list and the toast are updated on the UI thread once the server has replied.
                            ((DeviceCfgActivity) mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    if (bSucc[0]) {
                                        //刪除後自動更新ListView
                                        WarnAdaper m_warnadapter=((DeviceCfgActivity) mContext).m_warnadapter;
                                        // Removes the entry at the position captured when the row
                                        // was bound, then the activity's adapter redraws the list.
                                        mAppList.remove(position);
                                        m_warnadapter.notifyDataSetChanged();
                                        ((DeviceCfgActivity) mContext).m_szIds = ((DeviceCfgActivity) mContext).m_szIds.replace(String.valueOf(nID) + ",", ""); //從字串中其除現有ID

                                        // The %s in the resource text is replaced with the
                                        // reminder number, for example 7.
                                        String szDelSucc=mContext.getString(R.string.DelSucc).replace("%s",String.valueOf(nID));
                                        Toast.makeText(Common.m_context, szDelSucc, Toast.LENGTH_LONG).show();
                                    } else {
                                        String szDelfail=mContext.getString(R.string.Delfail).replace("%s",String.valueOf(nID));
                                        Toast.makeText(Common.m_context, szDelfail, Toast.LENGTH_LONG).show();
                                    }
                                    // Re-enabled on both outcomes, so the user can retry after a
                                    // failure.
                                    view.setEnabled(true);
                                }
                            });
                        }
                    });
                    t.start();
                }
            }
            catch (Exception e)
            {
                // Reached only if starting the delete throws; exceptions inside the worker or
                // UI-thread step are not caught here.
                e.printStackTrace();
                String szDelfail=mContext.getString(R.string.Delfail).replace("%s",String.valueOf(nID));
                Toast.makeText(Common.m_context, szDelfail, Toast.LENGTH_LONG).show();

            }
        }
    }

}
