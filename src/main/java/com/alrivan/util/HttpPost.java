/*
 * Fetches text over HTTP and sends DES-encrypted XML requests. testPost derives a key from a time
 * string through productClientKey, encrypts the UTF-8 body with DESEncrypter, posts it and returns
 * the last response line. testPostListen and testPostlrc read a URL with a plain GET. The open
 * connection and stream are kept in instance fields between steps, so one instance should serve
 * one request at a time.
 */
package com.alrivan.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class HttpPost {
    private HttpURLConnection con;
    private InputStream in;
    public HttpURLConnection getCon() {
        return con;
    }
    public void setCon(HttpURLConnection con) {
        this.con = con;
    }
    public InputStream getIn() {
        return in;
    }
    public void setIn(InputStream in) {
        this.in = in;
    }


    /**
     * Reassigned on every productClientKey call, so it holds whichever config was parsed last.
     */
    private static WoConfig mWoConfig; //系统配置参数类
    private static String webconfig="<?xml version='1.0' encoding='utf-8'?><config><appid>999WMP</appid><protocolver>3.0.0</protocolver><downfrom>01019999</downfrom><encryptionkey>XXXXX</encryptionkey><havesettedlocalsearchdir>false</havesettedlocalsearchdir></config>";


	/*
	 * 获取客户端KEY
	 */
    public static byte[] productClientKey(String t)  throws XmlPullParserException, IOException
    {
        mWoConfig = new WoConfig();
        // The key is whatever getKey returns after parsing the embedded config, followed by the
        // last three characters of t. For example, a t ending in 789 appends 789, and a t shorter
        // than three characters throws StringIndexOutOfBoundsException.
        String client = mWoConfig.parse(webconfig).getKey();
        String timeSuffix = t.substring(t.length() - 3);
        // getBytes here uses the platform default charset.
        return (client + timeSuffix).getBytes();
    }

    private static String xmlString="<?xml version='1.0' encoding='utf-8' standalone='yes' ?><request><title>F4</title><base><appid>999WMP</appid><downfrom>01019999</downfrom><imei>a000002e1a68dd</imei><osid>Android</osid><ua>HUAWEI|HUAWEI C8650+|C8650E|ANDROID2.3.6</ua><apn>ctnet</apn><protocolver>3.0.0</protocolver><syssetting><privatebaseurl>http://music-service.example/MSService/</privatebaseurl><publicbaseurl>http://music-service.example/MSService/</publicbaseurl><uid>0</uid></syssetting></base><param><searchitems><searchitem><searchtype>2</searchtype><searchkey><song></song><singer>刘德华</singer></searchkey></searchitem></searchitems></param></request>";
    private static String xmlString1=" <?xml version='1.0' encoding='utf-8' standalone='yes' ?><request><title>好久不见</title><base><appid>999WMP</appid><downfrom>01019999</downfrom><imei>a000002e1a68dd</imei><osid>Android</osid><ua>HUAWEI|HUAWEI C8650+|C8650E|ANDROID2.3.6</ua><apn>ctnet</apn><protocolver>3.0.0</protocolver><uid>0</uid></base><param><searchitems><searchitem><searchtype>1</searchtype><searchkey><song>好久不见</song><singer></singer></searchkey></searchitem></searchitems></param></request>";

    /**
     * 读取试听地址的返回数据，返回最后一行
     * @param urlstr
     * @return
     */
    public String testPostListen(String urlstr) {
        // Stays empty both when the body is empty and when an I/O error occurs, so an empty result
        // does not tell the two cases apart.
        String lastLine ="";
        try {
            URL url = new URL(urlstr);
            in = url.openStream();
            BufferedReader bin = new BufferedReader(
                    new InputStreamReader(in,"utf-8"));
            String line = null;
            while ((line = bin.readLine()) != null) {
                lastLine = line;
                System.out.println("试听地址的返回包"+line);
            }
            bin.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return lastLine;
    }
    public List<String> testPostlrc(String urlstr) {
        List<String> lines=new ArrayList<String>();
        try {
            URL url = new URL(urlstr);
            in = url.openStream();
            BufferedReader bin = new BufferedReader(
                    new InputStreamReader(in,"utf-8"));
            String line = null;
            while ((line = bin.readLine()) != null) {
                lines.add(line);
            }
            bin.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        // Clears the shared stream field after it is closed; testPostListen leaves the field set.
        in=null;
        return lines;
    }

    /**
     * Returns the last line of a 200 response, or an empty string for any other status or a caught
     * I/O error. After the try block the connection is disconnected and the field cleared.
     */
    public String testPost(String urlstr,String time,String xmlString) {
        String ret = "";
        try {
            URL url = new URL(urlstr);
            con = (HttpURLConnection) url.openConnection();

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            con.setRequestProperty("Pragma", "no-cache");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");

            con.setRequestProperty("Charset", "UTF-8");
            Log.i("urlStr=", ""  + urlstr);
            Log.i("xmlInfo=", ""  + xmlString);


            //加密
            byte[] key = null ;
            try {
                key = productClientKey(time);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            // The body is encoded as UTF-8 before encryption. If key derivation failed, key stays
            // null and desEncrypt returns null.
            byte[] sendBytes = DESEncrypter.desEncrypt(xmlString.getBytes("utf-8"), key);
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.write(sendBytes);
            dos.flush();
            dos.close();
            // 请求成功后，读取服务器的返回内容
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The response is decoded with the platform default charset, not with the UTF-8
                // used for the request.
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));
                for (String line = br.readLine(); line != null; line = br
                        .readLine()) {
                    ret = line;
                    System.out.println(line);
                    Log.w("returnxml", ""  + line);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (con != null) con.disconnect();
        con = null;
        return ret;
    }
    /*
    * 销毁连接和流
    */
    public void destroyConnetion(){
        // Only drops the references; it neither closes the stream nor disconnects the connection.
        if(this.getCon()!=null||this.getIn()!=null){
            this.setCon(null);
            this.setIn(null);
        }
    }


}
