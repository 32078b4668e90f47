/*
 * Wraps the app's device and account backend: each method builds a JSON body, sends it through the
 * one JsonHttpClient bound to Common.iotServer, and turns the reply into an id, a flag, a string
 * or a list. Two request styles appear: REST paths such as /api/customer or /api/v1/{device
 * token}/attributes, and a single /IOT/ServiceAction endpoint sent with post3, where a "method"
 * field picks the action and Common.g_szUser and Common.g_szPwd travel in every body. login and
 * get_access_token keep the tokens they receive in fields and hand them to the HTTP client.
 * Device-attribute calls first resolve a per-SID device token through GetDeviceToken, which caches
 * it in Common.m_szDeviceACCESS_TOKEN and in SharedPreferences. Most failures come back as "",
 * null or false after the stack trace is printed, not as exceptions.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jaldanix.Gtracker_Wizard_RemoteReminder.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NBIot {
    /**
     * Set by login from the reply's token field; it keeps its old value when login gets no usable
     * reply.
     */
    public String token = "";
    /**
     * Set by get_access_token only when the server returns a non-empty token.
     */
    public String AccessToken = "";
    public String user = "";
    public String pwd = "";
    /**
     * Built once in the constructor. Every request in the class goes through this instance, which
     * is the same one that login and get_access_token give their tokens to.
     */
    private JsonHttpClient httpClient;

    /**
     * Sent as the tenant reference in the bodies built by createCustomer, createUser, createDevice
     * and createDashboard. No shown code changes it.
     */
    private String tenantId = "YOUR_TENANT_ID";

    /**
     * Entity type tags, each paired with an id in a nested reference object, for example {"id":
     * tenantId, "entityType": "TENANT"}.
     */
    private final String ENTITY_TYPE_TENANT = "TENANT";
    private final String ENTITY_TYPE_CUSTOMER = "CUSTOMER";
    private final String ENTITY_TYPE_USER = "USER";
    private final String ENTITY_TYPE_DEVICE = "DEVICE";

    /**
     * iotServer must not be null, because isEmpty is called on it. A non-empty value overwrites
     * the shared static Common.iotServer, so it also becomes the server for any later NBIot built
     * with an empty argument. An empty value keeps whatever Common.iotServer already holds.
     */
    public NBIot(String iotServer) {
        httpClient = null;

        if (! iotServer.isEmpty()) {
            Common.iotServer = iotServer;
        }

        // Common.iotServer 是 TB 伺服器的網址字串。
        httpClient = new JsonHttpClient(Common.iotServer);
    }

    /**
     * Logs in through ServiceAction. The service credentials from Common go in user/pwd, and the
     * account being logged in goes in user_id/user_pwd. A non-empty reply's token is saved in the
     * token field, passed to the HTTP client with setToken, and returned. When there is no reply,
     * or the reply has no token string, the result is "" and the earlier token stays in place.
     */
    public String login(String username, String password) {

        String szToken = "";

        JSONObject jloginParam = new JSONObject();
        try {

            jloginParam.put("user", Common.g_szUser);
            jloginParam.put("pwd", Common.g_szPwd);
            jloginParam.put("method", "login");
            jloginParam.put("user_id", username);
            jloginParam.put("user_pwd", password);
            String szText = httpClient.post3("/IOT/ServiceAction", jloginParam.toString());
            // Both null and "" count as no reply. If the JSON lacks "token", getString throws
            // before any state changes.
            if (szText != null && !szText.equals("")) {
                JSONObject jsonObject = new JSONObject(szText);
                szToken = jsonObject.getString("token");
                token = szToken;
                httpClient.setToken(szToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szToken;
    }
    public String customerExists(String name) {
        try {
            String jsonCustomers = httpClient.get("/api/customers?limit=9999");
            if (jsonCustomers != null && !name.isEmpty()) {
                JSONObject jsonObjectCustomers = new JSONObject(jsonCustomers);
                JSONArray dataArray = jsonObjectCustomers.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject customer = dataArray.getJSONObject(i);
                    if (customer.getString("name").equalsIgnoreCase(name) || customer.getString("email").equalsIgnoreCase(name)) {
                        // Ids are nested as {"id": {"id": ..., "entityType": ...}}, and only the
                        // inner id string is returned.
                        return customer.getJSONObject("id").getString("id");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
    /**
     * Scans the customer's users for an email match, ignoring case. The loop does not stop at the
     * first hit, so when several users share the email, the id of the last one in the list is
     * returned. On a JSON error, whatever id was found before the error is returned.
     */
    public String userExists(String customerId, String email) {
        String szUserId = "";
        try {
            String jsonCustomerUsers = httpClient.get("/api/customer/" + customerId + "/users?limit=9999");
            if (jsonCustomerUsers != null) {
                JSONObject jsonObjectCustomerUsers = new JSONObject(jsonCustomerUsers);
                JSONArray dataArray = jsonObjectCustomerUsers.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject user = dataArray.getJSONObject(i);
                    if (user.getString("email").equalsIgnoreCase(email)) {
                        szUserId = user.getJSONObject("id").getString("id");
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return szUserId;
    }
    /**
     * Looks up a device id by name in two stages. The customer's own devices are searched first,
     * when customerId is non-empty, and then every tenant device, so a device not assigned to that
     * customer can still be found. The first case-insensitive name match wins. No match, or any
     * exception, gives "".
     */
    public String deviceExists(String customerId, String name) {
        try {
            if (customerId != null && !customerId.equals("")) {
                String jsonCustomerDevices = httpClient.get("/api/customer/" + customerId + "/devices?limit=9999");
                if (jsonCustomerDevices != null) {
                    JSONObject jsonObjectCustomerDevices = new JSONObject(jsonCustomerDevices);
                    JSONArray dataArray = jsonObjectCustomerDevices.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject customerDevice = dataArray.getJSONObject(i);
                        if (customerDevice.getString("name").equalsIgnoreCase(name)) {
                            return customerDevice.getJSONObject("id").getString("id");
                        }
                    }
                }
            }
            // Reached when customerId is null or empty, when the customer's list had no match, or
            // when that request returned null.
            String jsonTenantDevices = httpClient.get("/api/tenant/devices?limit=9999");
            if (jsonTenantDevices != null) {
                JSONObject jsonObjectTenantDevices = new JSONObject(jsonTenantDevices);
                JSONArray dataArray = jsonObjectTenantDevices.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject tenantDevice = dataArray.getJSONObject(i);
                    if (tenantDevice.getString("name").equalsIgnoreCase(name)) {
                        return tenantDevice.getJSONObject("id").getString("id");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
    /**
     * Same body as the two-argument overload, plus additionalInfo set to initialSID followed by a
     * comma; for example, "A1" is stored as "A1,". This starts the comma-terminated SID list that
     * addSID2Customer and removeSIDFromCustomer edit. Returns the POST reply, or the JSON error's
     * message.
     */
    public String createCustomer(String name, String email, String initialSID) {
        JSONObject jCustomer = new JSONObject();
        try {
            jCustomer.put("email", email);
            // The customer's display name goes in the "title" field.
            jCustomer.put("title", name);

            JSONObject jtenantId = new JSONObject();
            jtenantId.put("id", tenantId);
            jtenantId.put("entityType", ENTITY_TYPE_TENANT);

            jCustomer.put("tenantId", jtenantId);

            jCustomer.put("additionalInfo", initialSID + ",");

            return httpClient.post("/api/customer", jCustomer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    /**
     * Creates a tenant-owned customer without an additionalInfo list. Returns the server reply, or
     * the JSON error's message.
     */
    public String createCustomer(String name, String email) {
        JSONObject jCustomer = new JSONObject();
        try {
            jCustomer.put("email", email);
            jCustomer.put("title", name);

            JSONObject jtenantId = new JSONObject();
            jtenantId.put("id", tenantId);
            jtenantId.put("entityType", ENTITY_TYPE_TENANT);

            jCustomer.put("tenantId", jtenantId);

            return httpClient.post("/api/customer", jCustomer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    /**
     * Takes a whole customer record as JSON text, for example from getCustomerInfo, and appends
     * SID to its additionalInfo list when it is not already there. The full record is then posted
     * back to /api/customer. When the text does not parse, or has no additionalInfo string, the
     * error message is returned instead.
     */
    public String addSID2Customer(String szCustomer, String SID) {

        try {
            JSONObject jCustomer = new JSONObject(szCustomer);

            String additionalInfo = jCustomer.getString("additionalInfo");
            // A leading comma lets every entry, the first included, be matched as ",SID,". With
            // the list "A1,B2," and SID "B2", the text ",A1,B2," contains ",B2,", so nothing is
            // added. With SID "C3", the list becomes "A1,B2,C3,".
            if(additionalInfo != null)
                if (("," + additionalInfo).indexOf("," + SID + ",") < 0)
                    additionalInfo += SID + ",";
            // The edited list replaces the old one inside the same record, so every other field is
            // posted back unchanged.
            jCustomer.put("additionalInfo", additionalInfo);

            return httpClient.post("/api/customer", jCustomer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    /**
     * Removes SIDtoRemove from the customer record's additionalInfo list and posts the whole
     * record back. For example, "A1,B2," with "B2" removed becomes "A1,". Returns the server
     * reply, or the JSON error's message.
     */
    public String removeSIDFromCustomer(String szCustomer, String SIDtoRemove) {

        try {
            JSONObject jCustomer = new JSONObject(szCustomer);

            String additionalInfo = jCustomer.getString("additionalInfo");
            if (additionalInfo != null)
                if (additionalInfo.indexOf(SIDtoRemove) >= 0) {
                    // String.replace removes every occurrence of "SID," in the list, not just the
                    // first.
                    additionalInfo = additionalInfo.replace(SIDtoRemove + ",", "");
                }
            jCustomer.put("additionalInfo", additionalInfo);

            return httpClient.post("/api/customer", jCustomer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Returns the raw JSON text of one customer, as the edit methods above expect it.
     */
    public String getCustomerInfo(String customerId) {
        return httpClient.get("/api/customer/" + customerId);
    }

    /**
     * Creates a user with authority CUSTOMER_USER, linked to both tenantId and the given customer.
     * activationMail becomes the sendActivationMail query value, "true" or "false". activeUser can
     * set the password afterwards from the user's activation link.
     */
    public String createUser(String customerId, String userName, String email, boolean activationMail) {
        JSONObject jUser = new JSONObject();
        try {
            jUser.put("email", email);
            jUser.put("name", userName);
            jUser.put("authority", "CUSTOMER_USER");

            JSONObject jtenantId = new JSONObject();
            jtenantId.put("id", tenantId);
            jtenantId.put("entityType", ENTITY_TYPE_TENANT);
            jUser.put("tenantId", jtenantId);

            JSONObject jcustomerId = new JSONObject();
            jcustomerId.put("id", customerId);
            jcustomerId.put("entityType", ENTITY_TYPE_CUSTOMER);
            jUser.put("customerId", jcustomerId);

            return httpClient.post("/api/user?sendActivationMail="
                    + (activationMail ? "true" : "false"), jUser.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    /**
     * Reads the user's activation link as plain text, cuts the token out of it, and posts the
     * token together with the new password to the no-auth activate path. Returns that reply, or
     * the JSON error's message.
     */
    public String activeUser(String userId, String pwd) {
        JSONObject jcredentials = new JSONObject();
        try {
            // 取得用戶啟動連結的資訊...
            String szActivationLink = httpClient.getTextPlain("/api/user/" + userId + "/activationLink");

            // The code keeps what follows the first "?", and then what follows the first "=". A
            // link ending in "?activateToken=abc" yields "abc". When there is no "?", indexOf
            // gives -1 and the whole text is kept.
            int offset = szActivationLink.indexOf("?");
            String szPrepareParams =  szActivationLink.substring(offset + 1, szActivationLink.length());
            offset = szPrepareParams.indexOf("=");
            String szActivateToken = szPrepareParams.substring(offset + 1, szPrepareParams.length());

            jcredentials.put("password", pwd);
            jcredentials.put("activateToken", szActivateToken);
            return httpClient.post("/api/noauth/activate", jcredentials.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Creates a device of type "SIM Card" named deviceName, owned by tenantId and assigned to the
     * given customer in the same request.
     */
    public String createDevice(String customerId, String deviceName) {
        JSONObject jdevice = new JSONObject();
        try {
            jdevice.put("name", deviceName);
            jdevice.put("type", "SIM Card");

            JSONObject jtenantId = new JSONObject();
            jtenantId.put("id", tenantId);
            jtenantId.put("entityType", ENTITY_TYPE_TENANT);
            jdevice.put("tenantId", jtenantId);

            JSONObject jcustomerId = new JSONObject();
            jcustomerId.put("id", customerId);
            jcustomerId.put("entityType", ENTITY_TYPE_CUSTOMER);
            jdevice.put("customerId", jcustomerId);

            return httpClient.post("/api/device", jdevice.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    /**
     * The ids travel in the path, so the body is just an empty JSON object.
     */
    public String assignDevice(String customerId, String deviceId) {
        return httpClient.post("/api/customer/"
                + customerId + "/device/" + deviceId, "{}");
    }
    /**
     * Sends a DELETE to the customer-device path built from deviceId alone, and returns the reply
     * as is.
     */
    public String unAssignDevice(String customerId, String deviceId, String deviceType) {
        return httpClient.delete("/api/customer/device/"+deviceId);
    }
    /**
     * Reads the device's current credentials only to reuse their id object. It then posts
     * ACCESS_TOKEN credentials whose credentialsId is accessKey, linked to the device. Returns
     * null when the credentials cannot be read, or the JSON error's message.
     */
    public String setDeviceAccessKey(String deviceId, String accessKey) {
        try {
            String result = httpClient.get("/api/device/" + deviceId + "/credentials");
            if (result == null)
                return null;
            JSONObject jResult = new JSONObject(result);
            // Carrying the existing credentials id over links the posted record to the credentials
            // already stored for the device.
            JSONObject jId = jResult.getJSONObject("id");
            JSONObject jcredentials = new JSONObject();
            jcredentials.put("credentialsId", accessKey);
            jcredentials.put("credentialsType", "ACCESS_TOKEN");
            jcredentials.put("id", jId);
            JSONObject jdeviceId = new JSONObject();
            jdeviceId.put("id", deviceId);
            jdeviceId.put("entityType", ENTITY_TYPE_DEVICE);
            jcredentials.put("deviceId", jdeviceId);
            return httpClient.post("/api/device/credentials", jcredentials.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * Creates a dashboard titled dashboardName under tenantId. Returns the reply, or the JSON
     * error's message.
     */
    public String createDashboard(String ownerId, String dashboardName) {
        JSONObject jdashboard = new JSONObject();
        try {
            jdashboard.put("title", dashboardName);

            JSONObject jtenantId = new JSONObject();
            jtenantId.put("id", tenantId);
            jtenantId.put("entityType", ENTITY_TYPE_TENANT);
            jdashboard.put("tenantId", jtenantId);

            return httpClient.post("/api/dashboard", jdashboard.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }
    /**
     * Like assignDevice: the ids go in the path and the body is "{}".
     */
    public String assignDashboard(String customerId, String dashboardId) {
        return httpClient.post("/api/customer/"
                + customerId + "/dashboard/" + dashboardId, "{}");
    }

    /**
     * Returns the customer's comma-terminated SID list. The result is "" when the record cannot be
     * parsed or has no additionalInfo string.
     */
    public String GetadditionalInfo(String customerId) {
        String additionalInfo = "";
        String szCustomer = getCustomerInfo(customerId);
        try {
            JSONObject jCustomer = new JSONObject(szCustomer);
            additionalInfo = jCustomer.getString("additionalInfo");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return additionalInfo;
    }
    /**
     * Requests an access token from ServiceAction using only the service credentials. A non-empty
     * token is stored in AccessToken and set on the HTTP client with setAccesstoken. An empty
     * token is returned as "" without touching AccessToken, and so are a missing reply and a JSON
     * error.
     */
    public String get_access_token() {
        JSONObject jloginParam = new JSONObject();
        String szAccessToken = "";
        try {
            jloginParam.put("user", Common.g_szUser);
            jloginParam.put("pwd", Common.g_szPwd);
            jloginParam.put("method", "get_access_token");
            String szText = httpClient.post3("/IOT/ServiceAction", jloginParam.toString());
            if (szText != null ) {
                JSONObject jsonObject = new JSONObject(szText);
                szAccessToken = jsonObject.getString("token");
                if (!szAccessToken.equals("")) {
                    AccessToken = szAccessToken;
                    httpClient.setAccesstoken(szAccessToken);
                    return AccessToken;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szAccessToken;
    }

    /**
     * Returns a device id, not a SID. The method walks all tenant devices whose type equals
     * deviceType (ignoring case), reads each one's mc attribute, and returns the id of the first
     * device whose value equals mac (ignoring case). It sends one attribute request per device of
     * that type. A null or empty mac, no match, or a JSON error gives "".
     */
    public String getDeviceSIDByMAC(String deviceType, String mac) {
        String szCurrentSID = "";
        if (mac != null && !mac.isEmpty()) {
            try {
                String jsonTenantDevices = httpClient.get("/api/tenant/devices?limit=9999");
                if (jsonTenantDevices != null) {
                    JSONObject jsonObjectTenantDevices = new JSONObject(jsonTenantDevices);
                    JSONArray dataArray = jsonObjectTenantDevices.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tenantDevice = dataArray.getJSONObject(i);
                        if (tenantDevice.getString("type").equalsIgnoreCase(deviceType)) {
                            // szCurrentSID is set before the attribute check, but it is returned
                            // only on a match; after the loop the method returns "".
                            szCurrentSID = tenantDevice.getJSONObject("id").getString("id");

                            String szEntityType = tenantDevice.getJSONObject("id").getString("entityType");
                            if (szCurrentSID != null && szEntityType != null) {
                                // The reply is read as an array of objects that each carry a
                                // "value" field. Every entry is compared, not just the first.
                                String result = httpClient.get("/api/plugins/telemetry/" + szEntityType + "/" + szCurrentSID + "/values/attributes?keys=mc");
                                if (result != null ) {
                                    JSONArray jsonArray = new JSONArray(result);
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject json = jsonArray.getJSONObject(j);
                                        String macAddress = json.getString("value");
                                        if (macAddress.equalsIgnoreCase(mac)) {
                                            return szCurrentSID;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When nothing matches, no device id is returned.
        return "";
    }

    /**
     * Resolves SID as a device name through deviceExists, then fetches that device by id and
     * returns its type field. The lookup runs before the SID check, so a null or empty SID still
     * sends the deviceExists requests. An empty device array, a null reply, or a JSON error gives
     * "".
     */
    public String getDeviceTypeBySID(String customerId, String SID) {
        String SELECTED_DEVICE_ID = deviceExists(customerId, SID);
        if (SID != null && !SID.isEmpty()) {
            try {
                String jDevice = httpClient.get("/api/devices?deviceIds=" + SELECTED_DEVICE_ID);
                if (jDevice != null) {
                    JSONArray jsonArray = new JSONArray(jDevice);
                    if (jsonArray.length() > 0) {
                        JSONObject jsonObjectDevice = jsonArray.getJSONObject(0);
                        return jsonObjectDevice.getString("type");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the raw reply, a JSON array of the devices matching the id list.
     */
    public String GetDeviceInfo(String szDeviceId) {
        return httpClient.get("/api/devices?deviceIds=" + szDeviceId);
    }
    /**
     * Resolves SID as a device name through deviceExists, then scans tenant devices for the first
     * one whose customerId equals customerId. The mc attribute it reads belongs to the resolved
     * device id, not to the scanned device. The first value found is returned. No owned device, no
     * attributes, or a JSON error gives "".
     */
    public String getMACBySID(String customerId, String SID) {
        String SELECTED_DEVICE_ID = deviceExists(customerId, SID);
        if (SID != null && !SID.isEmpty()) {
            try {
                String jsonTenantDevices = httpClient.get("/api/tenant/devices?limit=9999");
                if (jsonTenantDevices != null) {
                    JSONObject jsonObjectTenantDevices = new JSONObject(jsonTenantDevices);
                    JSONArray dataArray = jsonObjectTenantDevices.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tenantDevice = dataArray.getJSONObject(i);

                        // 尋找裝置...
                        String entityType = tenantDevice.getJSONObject("id").getString("entityType");
                        // Every tenant device must carry a customerId object. One without it
                        // throws, which ends the search with "".
                        String CustomerID = tenantDevice.getJSONObject("customerId").getString("id");
                        if(CustomerID.equalsIgnoreCase(customerId))
                        {
                            // The entity type comes from the scanned device, while the id in the
                            // path is the one deviceExists found.
                            if (SELECTED_DEVICE_ID != null && entityType != null) {
                                String result = httpClient.get("/api/plugins/telemetry/" + entityType + "/" + SELECTED_DEVICE_ID + "/values/attributes?keys=mc");
                                if (result != null ) {
                                    JSONArray jsonArray = new JSONArray(result);
                                    if (jsonArray.length() > 0) {
                                        JSONObject jsonMAC = jsonArray.getJSONObject(0);
                                        return jsonMAC.getString("value");
                                    }
                                    // 已取得屬性但沒有 MAC, 停止搜尋
                                    break;
                                }
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Scans all tenant devices without a deviceExists lookup. A null or empty SID gives "", and so
     * do no match and a JSON error, such as a device with no customerId object.
     */
    public String getDeviceNameBySID(String customerId, String SID) {
        if (SID != null && !SID.isEmpty()) {
            try {
                String jsonTenantDevices = httpClient.get("/api/tenant/devices?limit=9999");
                if (jsonTenantDevices != null) {
                    JSONObject jsonObjectTenantDevices = new JSONObject(jsonTenantDevices);
                    JSONArray dataArray = jsonObjectTenantDevices.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tenantDevice = dataArray.getJSONObject(i);

                        // 尋找裝置...
                        String CustomerID = tenantDevice.getJSONObject("customerId").getString("id");
                        // The device of this customer whose id is the SID is returned.
                        if(CustomerID.equalsIgnoreCase(customerId) && tenantDevice.getJSONObject("id").getString("id").equalsIgnoreCase(SID))
                        {
                            return tenantDevice.getString("name");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Asks ServiceAction (update_share_password) to set NewAccessPassword as the access key for
     * SID. Returns true only when the reply's result is "Success!", ignoring case. A reply without
     * a result field ends in the catch and returns false.
     */
    public boolean ChangPwdForSID(String SID, String NewAccessPassword) {
        JSONObject jloginParam = new JSONObject();
        try {
            jloginParam.put("user", Common.g_szUser);
            jloginParam.put("pwd", Common.g_szPwd);
            jloginParam.put("SID", SID);
            jloginParam.put("access_key", NewAccessPassword);
            jloginParam.put("method", "update_share_password");
            String szText = httpClient.post3("/IOT/ServiceAction", jloginParam.toString());
            // No reply counts as a failure.
            if (szText == null)
                return false;
            JSONObject jsonObject = new JSONObject(szText);
            String result = jsonObject.getString("result");
            if (result.equalsIgnoreCase("Success!"))
                return true;
            else
                return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Polls the device's attribute-updates path with a timeout of 20000 in the query, using the
     * token from GetDeviceToken. Returns true only for an exactly empty reply. A null reply fails
     * on equals, is caught by the Exception handler, and gives false.
     */
    public boolean Setattributesupdates(String SID) {
        boolean retResult = false;
        try {
            String szDeviceToken = GetDeviceToken(SID);
            String result = httpClient.get("/api/v1/" + szDeviceToken + "/attributes/updates?timeout=20000");
            if(result.equals(""))
            {
                retResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retResult;
    }

    /**
     * Reads four shared attributes in one request and fills slots 0 to 3 with astr, aend, Timertl
     * and Timertla, looked up at the top level of the reply. A key that is absent leaves its slot
     * null. A null or empty reply returns null, while a JSON error returns the array filled so
     * far.
     */
    public String[] GetTurnOnPeriod(String SID) {
        String[] szTurnOnPeriod = new String[4];
        try {
            String szDeviceToken = GetDeviceToken(SID);
            String result = httpClient.get("/api/v1/" + szDeviceToken + "/attributes?sharedKeys=astr,aend,Timertl,Timertla");
            if (result == null || result.equals(""))
                return null;
            JSONObject json = new JSONObject(result);
            if(json.has("astr"))
                szTurnOnPeriod[0] = json.getString("astr");
            if(json.has("aend"))
                szTurnOnPeriod[1] = json.getString("aend");
            if(json.has("Timertl"))
                szTurnOnPeriod[2] = json.getString("Timertl");
            if(json.has("Timertla"))
                szTurnOnPeriod[3] = json.getString("Timertla");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szTurnOnPeriod;
    }
    /**
     * Posts astr and aend as device attributes through the device token. Success means the reply
     * is exactly "", so a null reply counts as failure.
     */
    public boolean SetTurnOnPeriod(String SID, String astr, String aend) {
        boolean retResult = false;
        try {
            String szDeviceToken = GetDeviceToken(SID);

            // The remove calls act on a freshly built object and find nothing to remove; only the
            // two puts shape the body.
            JSONObject jTurnOnPeriod = new JSONObject();
            jTurnOnPeriod.remove("astr");
            jTurnOnPeriod.put("astr", astr);
            jTurnOnPeriod.remove("aend");
            jTurnOnPeriod.put("aend", aend);

            // 將參數上傳至 TB 雲端...
            String result = httpClient.post("/api/v1/" + szDeviceToken + "/attributes", jTurnOnPeriod.toString());
            if("".equals(result))
            {
                retResult = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retResult;
    }

    /**
     * Unlike GetTurnOnPeriod, this method requires both keys. If either is missing, getString
     * throws and the array returns with only the slots filled before that. A null reply gives an
     * array of two nulls.
     */
    public String[] GetAlermEnergysavingTime(String SID) {
        // Timer[0] => alarm clock 開鐘
        // Timer[1] => energy-saving mode 省電模式
        String[] szTimer = new String[2];
        try {
            String szDeviceToken = GetDeviceToken(SID);
            // The keys are the "Timertl"/"Timertla" keys written by SetAlermEnergysavingTime.
            String result = httpClient.get("/api/v1/" + szDeviceToken + "/attributes?sharedKeys=Timertl,Timertla");
            if (result != null) {
                JSONObject json = new JSONObject(result);
                szTimer[0] = json.getString("Timertl");
                szTimer[1] = json.getString("Timertla");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szTimer;
    }
    /**
     * Works in two ordered steps. First it stores Timertl and Timertla as attributes through the
     * SID's device token. Only if that reply is exactly empty does it send a one-way setPof RPC to
     * deviceID with the same two values under lowercase keys. The result is true only when both
     * steps succeed, and the RPC step accepts either a null or an empty reply.
     */
    public boolean SetAlermEnergysavingTime(String SID, String deviceID, String AlermTime, String EnergysavingTime) {

        boolean retResult = false;
        try {
            String szDeviceToken = GetDeviceToken(SID);

            JSONObject jTimer = new JSONObject();
            jTimer.remove("Timertl");
            jTimer.put("Timertl", AlermTime);
            jTimer.remove("Timertla");
            jTimer.put("Timertla", EnergysavingTime);
            String result = httpClient.post("/api/v1/" + szDeviceToken + "/attributes", jTimer.toString());
            if("".equals(result))
            {
                JSONObject jrpc = new JSONObject();
                JSONObject jparams = new JSONObject();
                jparams.put("timertl", AlermTime);
                jparams.put("timertla", EnergysavingTime);
                jrpc.put("method", "setPof");
                // params is stored as JSON text, not as a nested object, so the body reads
                // {"method":"setPof","params":"{\"timertl\":...,\"timertla\":...}"}.
                jrpc.put("params", jparams.toString());
                String cmd = httpClient.post("/api/plugins/rpc/oneway/" + deviceID, jrpc.toString());
                if(cmd == null || cmd.equals(""))
                    retResult = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retResult;
    }

    /**
     * Loads the full device record, replaces its type, and posts the whole record back. The method
     * returns true only when the saved record echoes the requested type exactly, case included.
     * The device id comes from deviceExists, which treats SID as a name.
     */
    public boolean ChangDeviceTypeBySID(String customerId, String SID, String type) {
        String SELECTED_DEVICE_ID = deviceExists(customerId, SID);
        if (SID != null && !SID.isEmpty()) {
            try {
                String szDevice = httpClient.get("/api/device/" + SELECTED_DEVICE_ID);
                if (szDevice == null)
                    return false;
                JSONObject jsonDevice = new JSONObject(szDevice);
                jsonDevice.remove("type");
                jsonDevice.put("type", type);
                // A null save reply skips the check and falls through to false.
                String szSavedDevice = httpClient.post("/api/device", jsonDevice.toString());
                if(szSavedDevice != null)
                {
                    JSONObject json = new JSONObject(szSavedDevice);
                    String szSavedType = json.getString("type");
                    if (szSavedType.equals(type))
                        return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends the argument in the SID field with method encode_simcardid and returns the reply's SID
     * field. No reply, or a JSON error, gives "". get_user_device and delete_user pass passwords
     * through this method before sending them.
     */
    public String EncodeSID(String password) {
        JSONObject jloginParam = new JSONObject();
        String szSID = "";
        try {
            jloginParam.put("user", Common.g_szUser);
            jloginParam.put("pwd", Common.g_szPwd);
            jloginParam.put("SID", password);
            jloginParam.put("method", "encode_simcardid");
            String szText = httpClient.post3("/IOT/ServiceAction", jloginParam.toString());
            if (szText != null) {
                JSONObject jsonObject = new JSONObject(szText);
                szSID = jsonObject.getString("SID");
                if (szSID != "")
                    return szSID;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szSID;
    }
    /**
     * Mirror of EncodeSID using method decode_simcardid, with the same "" result on failure.
     */
    public String DecodeSID(String password) {
        JSONObject jloginParam = new JSONObject();
        String szSID = "";
        try {
            jloginParam.put("user", Common.g_szUser);
            jloginParam.put("pwd", Common.g_szPwd);
            jloginParam.put("SID", password);
            jloginParam.put("method", "decode_simcardid");
            String szText = httpClient.post3("/IOT/ServiceAction", jloginParam.toString());
            if (szText != null) {
                JSONObject jsonObject = new JSONObject(szText);
                szSID = jsonObject.getString("SID");
                if (szSID != "")
                    return szSID;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szSID;
    }
    /**
     * A limit of 0 means 2000 values. For each device returned by the id query, the method lists
     * its time-series keys, adds each non-empty one as "&keys=name", and asks for raw values
     * (agg=NONE) over a window that ends now. Each non-null reply is added, so the list holds at
     * most one entry per device. An empty id gives an empty list.
     */
    public List<String> GetDeviceHistory(String SELECTED_DEVICE_ID, int limit)  {
        if(limit == 0)
            limit = 2000;

        List<String> history = new ArrayList<>();
        if(!"".equals(SELECTED_DEVICE_ID)) {
            try {
                String jsonDevice = httpClient.get("/api/devices?deviceIds=" + SELECTED_DEVICE_ID);
                if (jsonDevice != null) {
                    JSONArray jsonArray = new JSONArray(jsonDevice);
                    String keystr = "";

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObjectDevice = jsonArray.getJSONObject(i);

                        String szEntityType = jsonObjectDevice.getJSONObject("id").getString("entityType");
                        String szDeviceId = jsonObjectDevice.getJSONObject("id").getString("id");

                        String jsonKeys = httpClient.get("/api/plugins/telemetry/" + szEntityType + "/" + szDeviceId + "/keys/timeseries");
                        // A device whose key list does not arrive is skipped without adding
                        // anything.
                        if (jsonKeys == null)
                            continue;
                        JSONArray Keysarray = new JSONArray(jsonKeys);
                        for (int j = 0; j < Keysarray.length(); j++) {
                            if (!Keysarray.get(j).toString().equals(""))
                                keystr += "&keys=" + Keysarray.get(j).toString();
                        }

                        // On API 24 and later, the ICU Calendar moves the start back exactly one
                        // calendar year. Below that level, setDate lowers the day of the month by
                        // 100, and Date rolls the result into earlier months, which gives a start
                        // 100 days back.
                        Date LoadLogDate = new Date();
                        Date DeviceLogDate = new Date();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            sdf.setTimeZone(TimeZone.getDefault());
                            Calendar c = Calendar.getInstance();
                            c.setTime(LoadLogDate);
                            c.add(Calendar.YEAR, -1);
                            DeviceLogDate = c.getTime();
                        } else {
                            DeviceLogDate.setDate(LoadLogDate.getDate() - 100);
                        }
                        // Both bounds are epoch milliseconds. A non-leap year window spans 365 ×
                        // 86,400,000 = 31,536,000,000 ms between StartTimeStamp and EndTimeStamp.
                        String StartTimeStamp = String.valueOf(DeviceLogDate.getTime());
                        String EndTimeStamp = String.valueOf(LoadLogDate.getTime());

                        if (SELECTED_DEVICE_ID != null && szEntityType != null) {
                            String jDevice2 = httpClient.get("/api/plugins/telemetry/" + szEntityType + "/" + szDeviceId + "/values/timeseries?limit=" + String.valueOf(limit) + "&agg=NONE" + keystr + "&startTs=" + StartTimeStamp + "&endTs=" + EndTimeStamp);
                            if (jDevice2 != null) {
                                history.add(jDevice2);
                            }
                        }
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return history;
    }

    /**
     * Same flow as the two-argument overload, but with a window given by the caller and with
     * pauses between tries: 500 ms when fetching keys and 1000 ms when fetching values. A limit of
     * 0 again means 2000. A device whose values never arrive adds nothing. A reply that is exactly
     * "{}" counts as no data and is not added.
     */
    public List<String> GetDeviceHistory(String SELECTED_DEVICE_ID, Date DeviceLogDate, Date LoadLogDate, int limit)  {
        if(limit == 0)
            limit = 2000;

        List<String> history = new ArrayList<>();
        if(!"".equals(SELECTED_DEVICE_ID)) {
            try {
                String jsonDevice = httpClient.get("/api/devices?deviceIds=" + SELECTED_DEVICE_ID);
                if (jsonDevice != null) {
                    JSONArray jsonArray = new JSONArray(jsonDevice);
                    String keystr = "";

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObjectDevice = jsonArray.getJSONObject(i);

                        String szEntityType = jsonObjectDevice.getJSONObject("id").getString("entityType");
                        String szDeviceId = jsonObjectDevice.getJSONObject("id").getString("id");

                        // 要求重試5次
                        String jsonKeys = null;
                        int nKeyRetrys = 0;
                        while (nKeyRetrys < 5) {
                            jsonKeys = httpClient.get("/api/plugins/telemetry/" + szEntityType + "/" + szDeviceId + "/keys/timeseries");
                            if (jsonKeys != null)
                                break;
                            else
                            {
                                try {
                                    Thread.sleep(500);
                                    nKeyRetrys++;
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // If all 5 tries returned null, this device is skipped.
                        if (jsonKeys == null)
                            continue;
                        JSONArray Keysarray = new JSONArray(jsonKeys);

                        // When the raw key-list text contains "dcon" anywhere, the key "pw" is
                        // left out of the query; otherwise every key is sent, empty ones included.
                        // For example, ["dcon","pw","t"] gives "&keys=dcon&keys=t".
                        if (jsonKeys.contains("dcon")) {
                            for (int j = 0; j < Keysarray.length(); j++) {
                                if (!Keysarray.get(j).toString().equals("pw"))
                                    keystr += "&keys=" + Keysarray.get(j).toString();
                            }
                        }
                        else
                        {
                            for (int j = 0; j < Keysarray.length(); j++) {
                                keystr += "&keys=" + Keysarray.get(j).toString();
                            }
                        }

                        // 取得起始日期/時間...
                        String StartTimeStamp = String.valueOf(DeviceLogDate.getTime());

                        // 取得終止日期/時間...
                        String EndTimeStamp = String.valueOf(LoadLogDate.getTime());

                        if (SELECTED_DEVICE_ID != null && szEntityType != null) {

                            // 要求重試5次
                            int nRetrys = 0;
                            // Five tries at 1000 ms apart add up to about five seconds of waiting
                            // before this device is given up.
                            while (nRetrys < 5) {
                                String jDevice2 = httpClient.get("/api/plugins/telemetry/" + szEntityType + "/" + szDeviceId + "/values/timeseries?limit=" + String.valueOf(limit) + "&agg=NONE" + keystr + "&startTs=" + StartTimeStamp + "&endTs=" + EndTimeStamp);
                                if (jDevice2 == null) {
                                    try {
                                        Thread.sleep(1000);
                                        nRetrys++;
                                    }
                                    catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                                else
                                {
                                    // Any non-null reply ends the retries, even "{}", which is
                                    // dropped instead of stored.
                                    if(!jDevice2.equals("{}"))
                                        history.add(jDevice2);

                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return history;
    }
    /**
     * Asks ServiceAction (verify_share_password) whether password is the access key for SID.
     * Returns true only on a result of "Success!", ignoring case; no reply or a JSON error returns
     * false.
     */
    public boolean verify_share_password(String SID, String password) {
        JSONObject jloginParam = new JSONObject();
        try {
            jloginParam.put("user", Common.g_szUser);
            jloginParam.put("pwd", Common.g_szPwd);
            jloginParam.put("SID", SID);
            jloginParam.put("access_key", password);
            jloginParam.put("method", "verify_share_password");
            String szText = httpClient.post3("/IOT/ServiceAction", jloginParam.toString());
            if (szText != null) {
                JSONObject jsonObject = new JSONObject(szText);
                String result = jsonObject.getString("result");
                // "result":"Success!",
                if (result.equalsIgnoreCase("Success!"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a one-way setGpio RPC to the device id, with params holding only bz.
     */
    public boolean PlaySound(String szDeviceID, int bz_) {
        JSONObject jrpc = new JSONObject();
        JSONObject jparams = new JSONObject();
        try {
            jparams.put("bz", bz_);
            jrpc.put("method", "setGpio");
            // params goes as a string here as well; only an empty reply counts as success.
            jrpc.put("params", jparams.toString());

            String cmd = httpClient.post("/api/plugins/rpc/oneway/" + szDeviceID, jrpc.toString());
            if("".equals(cmd))
                return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same setGpio RPC as PlaySound, but carrying dout and value. Here any non-null reply counts
     * as success, including an empty one.
     */
    public boolean Lock(String deviceID, int dout, int value) {
        JSONObject jrpc = new JSONObject();
        JSONObject jparams = new JSONObject();
        try {
            jparams.put("dout", dout);
            jparams.put("value", value);
            jrpc.put("method", "setGpio");
            jrpc.put("params", jparams.toString());

            String cmd = httpClient.post("/api/plugins/rpc/oneway/" + deviceID, jrpc.toString());
            if(cmd != null)
                return true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the device access token for SID. The method checks Common.m_szDeviceACCESS_TOKEN
     * first and asks ServiceAction (get_device_token) only when the map has nothing, or "", for
     * that SID. Returns null when nothing is cached and there is no reply, or when the reply lacks
     * AccessToken. Callers put the result straight into an /api/v1/ path, where string
     * concatenation turns null into the text "null".
     */
    public String GetDeviceToken(String SID) {
        String szDeviceToken = null;
        try {
            // 不用重複召喚伺服器取得 Device Access Token, 而是儲存於一全域變數 ...
            if(Common.m_szDeviceACCESS_TOKEN != null) {
                szDeviceToken = Common.m_szDeviceACCESS_TOKEN.get(SID);
            }
            // An empty cached token is treated like a missing one, so it is fetched again.
            if (szDeviceToken == null || szDeviceToken.equals("")) {
                JSONObject loginParam = new JSONObject();
                loginParam.put("user", Common.g_szUser);
                loginParam.put("pwd", Common.g_szPwd);
                loginParam.put("SID", SID);
                loginParam.put("method", "get_device_token");
                String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
                if (result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    szDeviceToken = jsonObject.getString("AccessToken");

                    // The in-memory map serves later lookups at once. The SharedPreferences copy
                    // is written with apply, which stores it in the background.
                    Common.m_szDeviceACCESS_TOKEN.put(SID, szDeviceToken);

                    //SharedPreferences的儲存空間名字為"DevicesACCESS_TOKEN"
                    SharedPreferences Devices_TOKEN = Common.m_context.getSharedPreferences("DevicesACCESS_TOKEN", Context.MODE_PRIVATE);//MODE_PRIVATE其他應用程式無法讀取
                    Devices_TOKEN.edit().putString(SID, szDeviceToken).apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return szDeviceToken;
    }
    /**
     * Fetches device telemetry through ServiceAction (get_device_telemetry) instead of the REST
     * paths. The list holds the single raw reply, or is empty when none arrives or the body cannot
     * be built.
     */
    public List<String> GetDeviceHistory2(String deviceid)  {

        List<String> history = new ArrayList<>();

        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("device_id", deviceid);
            loginParam.put("method", "get_device_telemetry");
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                history.add(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return history;
    }
    /**
     * Links SID and DeviceId to the account in Common.szEmail through ServiceAction. Returns true
     * only on a result of "Success!", ignoring case.
     */
    public boolean assign_device_to_user(String SID, String DeviceId) {
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("user_id", Common.szEmail);
            loginParam.put("method", "assign_device_to_user");
            loginParam.put("sim_card_id", SID);
            loginParam.put("device_id", DeviceId);

            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                if (code.equalsIgnoreCase("Success!"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks ServiceAction to unlink SID from the account in Common.szEmail. Returns the device_id
     * the server reports, or "" when the result is not "Success!", there is no reply, or the JSON
     * is malformed.
     */
    public String unassign_device_to_user(String SID) {
        JSONObject loginParam = new JSONObject();
        String DeviceId = "";
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("user_id", Common.szEmail);
            loginParam.put("method", "unassign_device_to_user");
            loginParam.put("sim_card_id", SID);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                if (code.equalsIgnoreCase("Success!"))
                    DeviceId = jsonObject.getString("device_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return DeviceId;
    }

    /**
     * Requests gen_vc for the account in Common.szEmail and returns the reply's result field
     * unchanged. No reply or a JSON error gives "".
     */
    public String gen_vc(){
        JSONObject loginParam = new JSONObject();
        String VC = "";
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("user_id", Common.szEmail);
            loginParam.put("method", "gen_vc");
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                VC = jsonObject.getString("result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return VC;
    }

    /**
     * Registers the account in Common.szEmail with a display name, a password and a locale. Unlike
     * the "Success!" checks elsewhere, success here is a result of "0".
     */
    public boolean regist(String locale, String UserName, String PWD){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("user_id", Common.szEmail);
            loginParam.put("method", "regist");
            loginParam.put("user_name", UserName);
            loginParam.put("user_pwd", PWD);
            loginParam.put("locale", locale);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                if (code.equalsIgnoreCase("0"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requests a password reset for the account in Common.szEmail. As with regist, a result of "0"
     * means success.
     */
    public boolean reset_pwd(String locale){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("user_id", Common.szEmail);
            loginParam.put("method", "reset_pwd");
            loginParam.put("locale", locale);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                if (code.equalsIgnoreCase("0"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the old and new passwords for the account in Common.szEmail; success is a result of
     * "0".
     */
    public boolean change_pwd(String oldpwd, String newpwd){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("user_id", Common.szEmail);
            loginParam.put("method", "change_pwd");
            loginParam.put("old_pwd", oldpwd);
            loginParam.put("new_pwd", newpwd);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                if (code.equalsIgnoreCase("0"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The request carries only phone_mac, device_mac, lat and lng; county and site go only into
     * the copy saved afterwards. When the result equals the fixed reply string compared below
     * (ignoring case), all four values are saved through Savelocation and the method returns true.
     * Any other result, no reply, or a JSON error returns false.
     */
    public boolean set_location(String phone_mac,String Device_Mac, String county, String site, double lat, double lng) {
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "set_location");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", Device_Mac);
            loginParam.put("lat", lat);
            loginParam.put("lng", lng);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                {
                    String code = jsonObject.getString("result");
                    if (code.equalsIgnoreCase("MB102_NDD1;CONFIG;OK")) {

                        JSONObject jlocation = new JSONObject();
                        jlocation.put("County", county);
                        jlocation.put("Site", site);
                        jlocation.put("lat", lat);
                        jlocation.put("lng", lng);
                        // Device_Mac is passed as the SID, so the device token, the cache entry
                        // and the preference key are all looked up by the MAC text.
                        Savelocation(Device_Mac,jlocation);

                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps jlocation as text under locationSettingData, posts it as a device attribute, and then
     * keeps the same text in Common.m_LocationSettingData and in the Deviceslocation preferences,
     * keyed by SID. The post's reply is not checked, so the local copies are written whatever it
     * returns.
     */
    public boolean Savelocation(String SID,JSONObject jlocation)
    {
        try {
            String szDeviceToken = GetDeviceToken(SID);

            JSONObject jlocationData = new JSONObject();
            jlocationData.remove("locationSettingData");
            jlocationData.put("locationSettingData", jlocation.toString());

            // 將參數上傳至 TB 雲端...
            httpClient.post("/api/v1/" + szDeviceToken + "/attributes", jlocationData.toString());
            Common.m_LocationSettingData.put(SID, jlocationData.toString());

            // 將最新設定參數儲存於此...
            //SharedPreferences的儲存空間名字為"Deviceslocation"
            SharedPreferences Params = Common.m_context.getSharedPreferences("Deviceslocation", Context.MODE_PRIVATE);//MODE_PRIVATE其他應用程式無法讀取
            Params.edit().putString(SID, jlocationData.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tries up to 3 times, 50 ms apart, while the reply is exactly "", and returns the first
     * non-empty reply parsed as a JSON object. Three empty replies, a parse error, or any other
     * exception (a null reply included) return null.
     */
    public JSONObject Get_location(String SID){
        try {
            String szDeviceToken = GetDeviceToken(SID);
            int nRetrys = 0;
            String result = "";
            while (result.equals("") && nRetrys < 3) {
                result = httpClient.get("/api/v1/" + szDeviceToken + "/attributes?sharedKeys=locationSettingData");
                if (result.equals("")) {
                    Thread.sleep(50);
                    nRetrys++;
                }
                else {
                    return new JSONObject(result);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * aqigui and uvgui are lowercased for the request. tempgui is lowercased only when it is
     * exactly "OFF", so "On" stays "On" while "OFF" becomes "off". As with set_location, a
     * matching result saves a copy through Savedisplay under Device_Mac and returns true.
     */
    public boolean set_display(String phone_mac,String Device_Mac,  int hour, String tempgui, String aqigui, String uvgui, int tzone, String country) {
/**
 * {
 "user": "",
 "pwd": "",
 "method": "set_display",
 "phone_mac": "",
 "device_mac": "",
 "hour": 4,
 "tempidx":"gui" "on" "off",
 "airidx":"gui" "on" "off",
 "uvidx":"gui" "on" "off",
 "tzone": -10.0,
 "country": "hawii"
 }
 */
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "set_display");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", Device_Mac);
            loginParam.put("hour", hour);
            if(tempgui.equals("OFF"))
                loginParam.put("tempidx", tempgui.toLowerCase());
            else
                loginParam.put("tempidx", tempgui);
            loginParam.put("airidx", aqigui.toLowerCase());
            loginParam.put("uvidx", uvgui.toLowerCase());
            loginParam.put("tzone", tzone);
            loginParam.put("country", country);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                {
                    String code = jsonObject.getString("result");
                    if (code.equalsIgnoreCase("MB102_NDD1;CONFIG;OK"))
                    {
                        JSONObject jdisplay = new JSONObject();
                        jdisplay.put("hour", hour);
                        jdisplay.put("tempidx", tempgui);
                        jdisplay.put("airidx", aqigui);
                        jdisplay.put("uvidx", uvgui);
                        jdisplay.put("tzone", tzone);
                        jdisplay.put("country", country);
                        // The saved copy keeps the caller's casing: a tempgui of "OFF" is stored
                        // as "OFF", although "off" was sent.
                        Savedisplay(Device_Mac,jdisplay);
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mirrors Savelocation, using the DisplaySettingData key, Common.m_DisplaySettingData and the
     * DevicesDisplay preferences. As there, the local copies are written without checking the
     * post's reply.
     */
    public boolean Savedisplay(String SID,JSONObject jdisplay)
    {
        try {
            String szDeviceToken = GetDeviceToken(SID);

            JSONObject jdisplayData = new JSONObject();
            jdisplayData.remove("DisplaySettingData");
            jdisplayData.put("DisplaySettingData", jdisplay.toString());

            // 將參數上傳至 TB 雲端...
            httpClient.post("/api/v1/" + szDeviceToken + "/attributes", jdisplayData.toString());
            Common.m_DisplaySettingData.put(SID, jdisplayData.toString());

            // 將最新設定參數儲存於此...
            //SharedPreferences的儲存空間名字為"DevicesDisplay"
            SharedPreferences Params = Common.m_context.getSharedPreferences("DevicesDisplay", Context.MODE_PRIVATE);//MODE_PRIVATE其他應用程式無法讀取
            Params.edit().putString(SID, jdisplayData.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes a single attempt. Returns null on a null or empty reply or on a parse error; otherwise
     * returns the parsed attribute object.
     */
    public JSONObject Get_display(String SID){
        JSONObject result = null;
        try {
            String szDeviceToken = GetDeviceToken(SID);

            String jtext = httpClient.get("/api/v1/" + szDeviceToken + "/attributes?sharedKeys=DisplaySettingData");
            if (jtext != null && !jtext.equals("")) {
                result = new JSONObject(jtext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Success needs the result text to contain both the event prefix built from Device_Mac and id
     * and the text "5RD". For example, Device_Mac "AA" with id 2 looks for
     * "MB102_NDD1;EVENT;AA;SCH,2".
     */
    public boolean set_warn(String phone_mac,String Device_Mac, int id, String time, String days, int numberOfSong, int timesOfPlay, int secondOfBlink) {
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "set_warn");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", Device_Mac);
            loginParam.put("id", id);
            loginParam.put("time", time);
            loginParam.put("days", days);
            loginParam.put("numberOfSong", numberOfSong);
            loginParam.put("timesOfPlay", timesOfPlay);
            loginParam.put("secondOfBlink", secondOfBlink);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                String command = "MB102_NDD1;EVENT;" + Device_Mac + ";SCH," + String.valueOf(id);
                if (code.contains(command))
                {
                    if (code.contains("5RD"))
                        return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same reply check as set_warn: the result must contain both the prefix built from
     * Device_Mac and id and "5RD".
     */
    public boolean cancel_warn(String phone_mac,String Device_Mac, int id) {
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "cancel_warn");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", Device_Mac);
            loginParam.put("id", id);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                String command = "MB102_NDD1;EVENT;" + Device_Mac + ";SCH," + String.valueOf(id);
                if (code.contains(command)) {
                    if (code.contains("5RD"))
                        return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends up to 5 tries and returns the result field of the first reply that arrives. A JSON
     * error ends the method with "", and so do five missing replies. The method is synchronized
     * because wait(1000) needs this object's monitor, which wait releases during each pause.
     */
    synchronized public String query_warn(String phone_mac,String Device_Mac) {
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "query_warn");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", Device_Mac);
            {
                int i = 0;
                while (i < 5)
                {
                    String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        return jsonObject.getString("result");
                    }
                    else
                    {
                        try {
                            // When an interrupt arrives, the count is not advanced, so the same
                            // try runs again.
                            wait(1000);
                            i++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Asks ServiceAction which devices are online for phone_mac and returns the result field as
     * is. No reply or a JSON error gives "".
     */
    public String query_online(String phone_mac) {
        JSONObject loginParam = new JSONObject();
        String result1 = "";
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "query_online");
            loginParam.put("phone_mac", phone_mac);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                result1 = jsonObject.getString("result");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result1;
    }


    /**
     * Unlike the set_ methods, success here is an empty result field; any other text, no reply, or
     * a JSON error gives false.
     */
    public boolean play_sound(String phone_mac,String Device_Mac,int numberOfSong, int timesOfPlay, int secondOfBlink){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "play_sound");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", Device_Mac);
            loginParam.put("numberOfSong", numberOfSong);
            loginParam.put("timesOfPlay", timesOfPlay);
            loginParam.put("secondOfBlink", secondOfBlink);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                if (code.equals("")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks ServiceAction to create a device for mac, sending device_type as text. "Success!"
     * returns the new device_id. "Device Exists" starts a recovery path: the account's device list
     * from get_user_device (Common.szEmail and Common.szPwd) is searched for an entry whose sid
     * equals mac. If none is found, unassign_device_to_user(mac) supplies the id. Either way,
     * set_device_type then applies the name and type, and its returned id becomes the result. Any
     * other result gives "".
     */
    public String create_device_by_mac(String mac,String manufacturer,String device_name,int device_type){
        JSONObject loginParam = new JSONObject();
        String SELECTED_DEVICE_ID = "";
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "create_device_by_mac");
            loginParam.put("MAC", mac);
            loginParam.put("manufacturer", manufacturer);
            loginParam.put("device_name", device_name);
            loginParam.put("device_type", String.valueOf(device_type));
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String sResult = jsonObject.getString("result");
                if (sResult.equalsIgnoreCase("Success!")) {
                    SELECTED_DEVICE_ID = jsonObject.getString("device_id");
                }
                else {
                    SELECTED_DEVICE_ID = "";
                }

                // The earlier branch has already reset the id to "" for this case, so the id can
                // only come from the searches below.
                if (sResult.equalsIgnoreCase("Device Exists")) {
                    String result2 = get_user_device(Common.szEmail, Common.szPwd);
                    // get_user_device returns null when there is no reply; the id then stays "".
                    if (result2 == null)
                        return SELECTED_DEVICE_ID;
                    // The device list is read as an array of objects carrying sid and device_id.
                    // The match is exact and case-sensitive.
                    JSONArray jDevices = new JSONArray(result2);
                    for (int i = 0; i < jDevices.length(); i++) {
                        JSONObject jo = jDevices.getJSONObject(i);
                        String sid = jo.get("sid").toString();

                        if (sid.equals(mac)) {
                            SELECTED_DEVICE_ID = jo.get("device_id").toString();
                            break;
                        }
                    }

                    if (SELECTED_DEVICE_ID.equals(""))
                        SELECTED_DEVICE_ID = unassign_device_to_user(mac);

                    // The call goes through the shared Common.nbIot instance rather than this
                    // object.
                    return Common.nbIot.set_device_type(SELECTED_DEVICE_ID, device_name, mac, String.valueOf(device_type));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SELECTED_DEVICE_ID;
    }

    /**
     * Passes password through EncodeSID first, which is an extra ServiceAction request, and sends
     * the encoded text as user_pwd. If encoding fails, "" is sent. Returns the raw reply, which
     * may be null, or "" on a JSON error.
     */
    public String get_user_device(String username, String password) {
        String encPassword = EncodeSID(password);

        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "get_user_device");
            loginParam.put("user_id", username);
            loginParam.put("user_pwd", encPassword);
            return httpClient.post3("/IOT/ServiceAction", loginParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same request shape as get_user_device, with method delete_user. The password is encoded the
     * same way, and the raw reply is returned.
     */
    public String delete_user(String username, String password) {
        String encPassword = EncodeSID(password);

        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "delete_user");
            loginParam.put("user_id", username);
            loginParam.put("user_pwd", encPassword);
            return httpClient.post3("/IOT/ServiceAction", loginParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the nested id.id of the device record in the reply. An empty or missing reply gives
     * "", and so does a reply without that nesting.
     */
    public String set_device_type(String deviceid, String displayname, String SID, String DeviceType) {
        JSONObject loginParam = new JSONObject();
        String SELECTED_DEVICE_ID = "";
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "set_device_type");
            loginParam.put("device_id", deviceid);
            loginParam.put("device_name", displayname);
            loginParam.put("SID", SID);
            loginParam.put("device_type", DeviceType);

            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null && !result.equals("")) {
                JSONObject jo = new JSONObject(result);
                JSONObject jid = jo.getJSONObject("id");
                SELECTED_DEVICE_ID = jid.getString("id");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return SELECTED_DEVICE_ID;
        }
        return SELECTED_DEVICE_ID;
    }

    /**
     * Sends reset_device for the phone and device pair and ignores the reply. login_device and
     * logout_device below work the same way.
     */
    public void reset_device(String phone_mac, String deviceid){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "reset_device");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", deviceid);
            httpClient.post3("/IOT/ServiceAction", loginParam.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void login_device(String phone_mac, String deviceid){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "login_device");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", deviceid);
            httpClient.post3("/IOT/ServiceAction", loginParam.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout_device(String phone_mac, String deviceid){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "logout_device");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", deviceid);
            httpClient.post3("/IOT/ServiceAction", loginParam.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the result equals the fixed reply string below, ignoring case; any
     * other result, no reply, or a JSON error gives false.
     */
    public boolean keep_alive(String phone_mac, String deviceid){
        JSONObject loginParam = new JSONObject();
        try {
            loginParam.put("user", Common.g_szUser);
            loginParam.put("pwd", Common.g_szPwd);
            loginParam.put("method", "keep_alive");
            loginParam.put("phone_mac", phone_mac);
            loginParam.put("device_mac", deviceid);
            String result = httpClient.post3("/IOT/ServiceAction", loginParam.toString());
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("result");
                if (code.equalsIgnoreCase("MB102_NDD1;DATA;;HELLO2")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void main(String[] args) {

    }

    /**
     * Posts to a separate /RELAY/ServiceAction path through post_Air, with its own credentials
     * instead of Common's. The reply is screened by substring: if it contains "HTTP Status", "[]",
     * "Internal Server Error" or "not found." anywhere, null is returned in its place.
     */
    public String get_temp_station_list(String country_code){
        JSONObject loginParam = new JSONObject();
        String result = null;
        try {
            loginParam.put("user", "service@relay.example");
            loginParam.put("pwd", "RELAY_SERVICE_PASSWORD");
            loginParam.put("method", "get_temp_station_list");
            loginParam.put("country_code", country_code);
            result = httpClient.post_Air("/RELAY/ServiceAction", loginParam.toString());

            if(result != null)
            {
                if(result.contains("HTTP Status"))
                    result = null;
                else if(result.contains("[]"))
                    result = null;
                else if(result.contains("Internal Server Error"))
                    result = null;
                else if(result.contains("not found."))
                    result = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as get_temp_station_list, with method get_aqhi_station_list and the same substring
     * screening of the reply.
     */
    public String get_aqhi_station_list(String country_code){
        JSONObject loginParam = new JSONObject();
        String result = null;
        try {
            loginParam.put("user", "service@relay.example");
            loginParam.put("pwd", "RELAY_SERVICE_PASSWORD");
            loginParam.put("method", "get_aqhi_station_list");
            loginParam.put("country_code", country_code);
            result = httpClient.post_Air("/RELAY/ServiceAction", loginParam.toString());

            if(result != null)
            {
                if(result.contains("HTTP Status"))
                    result = null;
                else if(result.contains("[]"))
                    result = null;
                else if(result.contains("Internal Server Error"))
                    result = null;
                else if(result.contains("not found."))
                    result = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requests up to 1000 records ordered by County, as the $top and $orderby options ask, through
     * get_Airs. The request is repeated every second for as long as httpClient.getStatus() returns
     * 3, and the last reply is returned. An exception, an interrupted sleep included, returns the
     * reply held so far.
     */
    public String get_Airs_station_list(){
        String result = null;
        try {


            result = httpClient.get_Airs("/webapi/Data/REWIQA/?$orderby=County&$top=1000&format=json");

            while(httpClient.getStatus() == 3)
            {
                Thread.sleep(1000);
                result = httpClient.get_Airs("/webapi/Data/REWIQA/?$orderby=County&$top=1000&format=json");
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
