/*
 * Collects network probe results (loss and latency figures plus two log strings) with user and
 * network details into one record, which toString flattens into a single report line. The
 * constructor sets the target host, and GetUserInfo and GetNetworkInfo each fill their own fields
 * from singletons only when called. All fields are public strings; the loss and latency fields
 * start at "0" and are never set by this class, so callers write them directly.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.DeviceLocalInfoService;

public class PingObj {
    public String packet_loss_rate = "0";//丢包率
    public String avgtime = "0";  //平均延迟
    public String mintime = "0";//最小延迟
    public String maxtime = "0";//最大
    public String mdevtime = "0";//偏差

    public String pingresult = "";
    public String pingresult_errors = "";

    public String clientip = "";
    public String clientip1 = "";
    public String hostip = "";
    public String mnc = "";
    public String mnc_name = "";
    public String wifi = "";
    public String wifi_name = "";
    public String networktype = "";
    public String wifi_gateway_mac = "";
    public String uid = "";
    public String deviceid = "";

    public PingObj(String hostip) {
        this.pingresult = "";
        this.pingresult_errors = "";
        this.hostip = hostip;
    }

    /**
     * Precondition: ElvaServiceController must already hold a user and device info, because
     * getUserId and getDeviceId are called on the returned objects with no null check. Until this
     * runs, uid and deviceid stay "".
     */
    public void GetUserInfo()
    {
        UserInfo currentUser = ElvaServiceController.getInstance().getUserInfo();
        String deviceid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        this.uid = currentUser.getUserId();
        this.deviceid = deviceid;
    }

    /**
     * Each value is fetched fresh from DeviceLocalInfoService at call time; calling it again
     * overwrites the earlier values.
     */
    public void GetNetworkInfo()
    {
        this.clientip = DeviceLocalInfoService.getInstance().getIP();
        this.clientip1 = DeviceLocalInfoService.getInstance().getNetIp();
        this.mnc_name = DeviceLocalInfoService.getInstance().getCarrier();
        this.mnc = DeviceLocalInfoService.getInstance().getCarrierCode();
        this.wifi_name = DeviceLocalInfoService.getInstance().getWifi();
        this.wifi = DeviceLocalInfoService.getInstance().getWifiCode();
        this.networktype = DeviceLocalInfoService.getInstance().getNetworkType();
        this.wifi_gateway_mac = DeviceLocalInfoService.getInstance().getWifiGatewayMac();
    }

    /**
     * Concatenates with no separator, so callers supply their own line breaks; a null argument
     * appends the text "null", as Java string concatenation does.
     */
    public void AddDetail(String str)
    {
        this.pingresult += str;
    }

    public void AddErrorDetail(String str)
    {
        this.pingresult_errors += str;
    }

    /**
     * The report leaves out hostip, uid and deviceid, and prints latency in min/avg/max/deviation
     * order to match its label.
     */
    @Override
    public String toString() {
        return String.format("wifi:%s,wifi_name:%s,mnc:%s,mnc_name:%s,networktype:%s,clientip:%s,clientip1:%s,丢包率%s,最小/平均/最大/偏差延迟:%s/%s/%s/%s,详细日志输出：%s,错误日志输出：%s",
                wifi,wifi_name,mnc,mnc_name,networktype,clientip,clientip1,packet_loss_rate,mintime,avgtime,maxtime,mdevtime,pingresult,pingresult_errors);
    }
}
